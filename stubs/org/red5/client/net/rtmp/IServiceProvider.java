// Part of the replacement of the red5 members the app calls that no red5 release has: the calls a
// server may make on the client's service provider (set with IRTMPClient.setServiceProvider).
package org.red5.client.net.rtmp;

import org.red5.io.utils.ObjectMap;
import org.red5.server.api.IConnection;

/**
 * Service provider for server-to-client calls: red5's ServiceInvoker finds these methods by name,
 * with the connection put before the call's arguments (so the implementing class must be public,
 * as Kotlin's anonymous objects are).
 */
public interface IServiceProvider {

    void onStatus(IConnection conn, ObjectMap<String, Object> status);

    void onFCUnpublish(IConnection conn, ObjectMap<String, Object> status);

}
