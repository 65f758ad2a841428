package matrix.sip.server;

import org.w3c.dom.Document;

import sydeno.vrserviceprocessor.galleryservice.GalleryProcessor;

/**
 * The SIP side as the content service sees it: the final profile negotiated for the session, and
 * the gallery processor that serves it.
 */
public interface ServerSipController {

    public Document getFinalProfile();

    public void setGalleryProcessor(GalleryProcessor galleryProcessor);
}
