/*
 * Gathers device details as arrays of NameValuePair: a fixed list of system properties, the media
 * properties when a media API version is reported, and each supported content type with its
 * protocols. Values come from System.getProperty, which gives null for unknown keys, so entries
 * may have null values.
 */
package unnamed;

import javax.microedition.media.Manager;

public final class SystemInfo {

  public static NameValuePair[] getSystemProperties() {
    // The result keeps the order of these names.
    String[] properties_names = new String[] {"microedition.platform", "microedition.configuration",
                                              "microedition.profiles", "microedition.encoding", "microedition.locale",
                                              "microedition.io.file.FileConnection.version", "microedition.media.version", "file.separator",
                                              "microedition.pim.version", "microedition.commports", "microedition.hostname",
                                              "wireless.messaging.sms.smsc", "microedition.smartcardslots", "microedition.location.version",
                                              "microedition.sip.version", "microedition.m3g.version", "microedition.jtwi.version",
                                              "wireless.messaging.mms.mmsc", "CHAPI-Version"};
    NameValuePair[] properties = new NameValuePair[properties_names.length];
    for (int i = 0; i < properties.length; i++)
      properties[i] = new NameValuePair(properties_names[i], System.getProperty(properties_names[i]));
    return properties;
  }

  public static NameValuePair[] getMediaProperties() {
    NameValuePair[] properties;
    // Without microedition.media.version the result is an empty array, never null.
    if (System.getProperty("microedition.media.version") != null) {
      String[] properties_names = new String[] {"supports.audio.capture", "supports.video.capture", "supports.recording",
                                                "audio.encodings", "video.encodings", "video.snapshot.encodings", "streamable.contents"};
      properties = new NameValuePair[properties_names.length];
      for (int i = 0; i < properties.length; i++)
        properties[i] = new NameValuePair(properties_names[i], System.getProperty(properties_names[i]));
    }
    else
      properties = new NameValuePair[0];
    return properties;
  }

  public static NameValuePair[] getSupportedMedia() {
    String[] protocols = null;
    // With a null protocol, Manager returns the content types supported over any protocol.
    String[] mimeTypes = Manager.getSupportedContentTypes(null);
    NameValuePair[] supportedMedia = new NameValuePair[mimeTypes.length];
    for (int i = 0; i < mimeTypes.length; i++) {
      supportedMedia[i] = new NameValuePair(mimeTypes[i], "");
      protocols = Manager.getSupportedProtocols(mimeTypes[i]);
      for (int j = 0; j < protocols.length; j++)
        supportedMedia[i].value = new StringBuffer()
                                  .append(supportedMedia[i].value)
                                  .append(protocols[j])
                                  .append(", ").toString();
    }
    return supportedMedia;
  }

}
