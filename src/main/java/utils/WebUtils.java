/*
 * Tells whether a servlet request came from this machine by comparing its remote address with the
 * two localhost forms in PluginConstant; a null address gives false.
 */
package utils;

import constant.PluginConstant;

import javax.servlet.http.HttpServletRequest;

public class WebUtils {

    public static boolean isLocalhostRemote(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        return PluginConstant.IP_LOCALHOST.equals(remoteAddr) || PluginConstant.REMOTE_ADDR_LOCALHOST.equals(remoteAddr);
    }
}
