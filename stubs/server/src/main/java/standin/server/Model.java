// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// the in-memory state (users, sessions, pods, members, updates, news).
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    private Model() {
    }

    /** One device's push registration. */
    static final class PushReg {
        String regId;
        String mqttId;
    }

    static final class User {
        String id;
        String email;
        String password;
        String first;
        String last;
        String phone10;     // 10-digit form of the phone sent at signup, or null
        String fbToken;
        String fbid;
        String ihash;
        byte[] image;
        long ct;
        boolean deleted;
        /** Uploaded contact hashes (SHA-1 hex of lowercased emails / 10-digit phones). */
        Set<String> contactHashes = new HashSet<>();
        /** Device id ("" when unknown) → push registration. */
        Map<String, PushReg> pushRegs = new LinkedHashMap<>();
    }

    static final class Member {
        String id;          // user id, or the generated id of a pending invite
        boolean invite;
        String became;      // user id an invite became
        int uc;
        Integer lri;
        boolean deleted;
        long deletedAt;
        boolean noalert;
        Double lat;
        Double lon;
        Double rad;
        Double spd;
        // pending invite only
        String first;
        String last;
        List<String> idents = new ArrayList<>();
    }

    static final class Update {
        int i;
        long ct;
        String uid;
        String first;
        String last;
        String text;
        byte[] image;
        Double lat;
        Double lon;
        Double rad;
        Double spd;
    }

    static final class Pod {
        String id;
        String creator;
        String what;
        String when;
        String where;
        String addr;
        String tz;
        Double lat;
        Double lon;
        /** The date "when" names, in ms (start.$date), or null. */
        Long start;
        long ct;
        long ut;
        long lu;
        /** Last change of anything the pod's summary shows (for getPods since=). */
        long changed;
        String ihash;
        byte[] image;
        boolean deleted;
        long deletedAt;
        List<Member> members = new ArrayList<>();
        List<Update> updates = new ArrayList<>();

        Member member(String id) {
            for (Member m : members) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        Member current(String userId) {
            Member m = member(userId);
            return m != null && !m.invite && !m.deleted ? m : null;
        }

        Update update(long ct) {
            for (Update u : updates) {
                if (u.ct == ct) {
                    return u;
                }
            }
            return null;
        }
    }

    static final class NewsItem {
        String id;
        long ct;
        String type;
        String text;
        String userId;
    }
}
