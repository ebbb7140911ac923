/*
 * Keeps a process-wide registry that maps each URL scheme to an ordered list of ports, seeded at
 * class load with two ports each for wdav and wdavs. The mutating and flattening methods lock on
 * the map itself, so any outside lock should use that same object. The first port stored for a
 * scheme serves as its default through getPort, so insertion order matters. addPort skips
 * duplicates, and removePort drops a scheme once its list is empty.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Discoverers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

public class PortDictionary {

    public static HashMap<String, List<Integer>> portDictionary = new HashMap<>();

    static {
        try {
            addPorts(
                    "wdav", 80,
                    "wdavs", 443,
                    "wdav", 50005,
                    "wdavs", 50006
            );

        } catch (Exception e) {
            // A failure here surfaces as ExceptionInInitializerError on first use of the class.
            throw new RuntimeException("Initialization failed", e);
        }
    }

    public static void removeScheme(String scheme) {
        synchronized (PortDictionary.portDictionary) {
            PortDictionary.portDictionary.remove(scheme);
        }
    }

    public static void removePort(String scheme, int port) {
        synchronized (PortDictionary.portDictionary) {
            List<Integer> list = PortDictionary.portDictionary.get(scheme);

            if (list != null) {
                // indexOf finds the position so remove(int) deletes by index; passing port
                // directly to remove would pick the int overload and treat the port as an index.
                int i = list.indexOf(port);
                if (i != -1) {
                    list.remove(i);
                }

                // Dropping the emptied entry removes the scheme as a key, so a later addPort
                // starts a fresh list.
                if (list.size() == 0) {
                    PortDictionary.portDictionary.remove(scheme);
                }
            }
        }
    }

    public static List<Port> toPlainList() {
        List<Port> retList = new ArrayList<>();

        synchronized (PortDictionary.portDictionary) {
            for (Map.Entry<String, List<Integer>> entry : PortDictionary.portDictionary.entrySet()) {
                for (int i : entry.getValue()) {
                    retList.add(new Port(entry.getKey(), i));
                }
            }
        }

        return retList;
    }

    public static int getPort(String scheme) {
        List<Integer> ports = PortDictionary.getPorts(scheme);
        if (ports == null || ports.size() <= 0) {
            return -1;
        }

        // After seeding, getPort("wdav") yields 80 because 80 was added before 50005.
        return ports.get(0);
    }

    public static List<Integer> getPorts(String scheme) {
        // Returns the map's own list, or null for an unknown scheme, and reads without taking the
        // lock.
        return PortDictionary.portDictionary.get(scheme);
    }

    public static void addPort(String scheme, int port) {
        synchronized (PortDictionary.portDictionary) {
            List<Integer> list;
            if (PortDictionary.portDictionary.containsKey(scheme)) {
                list = PortDictionary.portDictionary.get(scheme);
            } else {
                list = new ArrayList<>();
                PortDictionary.portDictionary.put(scheme, list);
            }

            if (!list.contains(port)) {
                list.add(port);
            }
        }
    }

    // Arguments are alternating scheme (String) and port (Integer) pairs
    public static void addPorts(Object... pairs) {
        // An odd count throws ArrayIndexOutOfBoundsException on the last scheme, and a wrong
        // element type throws ClassCastException, after earlier pairs have already been added.
        for (int i = 0; i < pairs.length; i += 2) {
            PortDictionary.addPort((String) pairs[i], (Integer) pairs[(i + 1)]);
        }
    }

    @Data
    @AllArgsConstructor
    //class {@link Port} is type for port of connection
    public static class Port {
        String scheme;
        int port;
    }

}
