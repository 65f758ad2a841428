/*
 * Stand-in for the outside service profile library, which no registry serves.
 * Only the members that the project calls are here.
 */
package hr.fer.teletk.dsa.serviceprofile;

import java.util.List;

/**
 * Names an element of a service profile to look up.
 */
public class XmlElement {

    private String name;

    public XmlElement(String name, String value, List attributes, List children) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
