package sydeno.qnc.sipagent;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class that contains all active sessions, mapped with corresponding keys. By default, the key is
 * set as a data's Call-ID.
 */
public class SessionMapping {

    private Map sessionData;

    private Map keyMapping;

    public SessionMapping() {
        sessionData = new Hashtable();
        keyMapping = new Hashtable();
    }

    /**
     * Metoda koja dodaje podatke o aktivnoj sesiji u asocijativnu listu sa ostalim sesijama
     * 
     * @param sData - podaci o aktivnoj sesiji koju treba dodati
     */
    public void addSessionData(SessionData sData) {
        String key = new String(sData.getCallId());
        String hostAddress = new String(sData.getRemoteHost());
        int sipPort = sData.getRemotePort();

        sessionData.put(key, sData);
        int hashCode = getAddressHashCode(hostAddress,sipPort);
        keyMapping.put(new Integer(hashCode), key);
    }

    private int getAddressHashCode(String address, int port) {
        /*
         * Calculating a hash code that is going to be used as a key for key mapping table: the
         * hash of "host:port", which takes a host name as well as an IP address and keeps apart
         * the address and port pairs that a sum of their parts would join.
         */
        return (address + ":" + port).hashCode();
    }

    /**
     * Metoda koja ispituje postoje li podatci o sesiji pod zadanim kljucem.
     * 
     * @return <b>true</b> ako podatci postoje
     */
    public boolean containsSessionData(String sessionID) {
        boolean containsSD = false;
        if (sessionData.containsKey(sessionID)) {
            containsSD = true;
        }

        return containsSD;
    }

    /**
     * Metoda koja vraca podatke o sesiji pod zadanim kljucem
     * 
     * @return podatci sesije odnosno objekt razreda SessionData
     */
    public SessionData getSessionData(String sessionID) {
        return (SessionData) sessionData.get(sessionID);
    }

    /**
     * Metoda koja vraca asocirani kljuc zadanom hashCodeu
     * 
     * @return asocirani kljuc zadanog hashCodea ili null ako ne postoji
     */
    public String getKey(Integer hashCode) {
        return (String) keyMapping.get(hashCode);
    }

    /**
     * Metoda koja uklanja podatke o sesiji pod zadanim kljucem
     * 
     * @param sessionID kljuc aktivne sesije cije se podatci uklanjaju, ako kljuc ne postoji,
     *                  podatci se ne brisu
     */
    public void removeSessionData(String sessionID) {

        SessionData removedObject = getSessionData(sessionID);
        if (removedObject == null) {
            System.out.println("Removal unsucessful!");
            return;
        }
        String hostAddress = new String(removedObject.getRemoteHost());
        int sipPort = removedObject.getRemotePort();
        int hashCode = getAddressHashCode(hostAddress,sipPort);
        keyMapping.remove(new Integer(hashCode));
        sessionData.remove(sessionID);

    }

    /**
     * Metoda koja ispituje postoje li u listi neki podatci.
     * 
     * @return <b>true</b> ako lista ne sadrzi podatke, <b>false</b> inace
     */
    public boolean isEmpty() {
        return sessionData.isEmpty();
    }
}
