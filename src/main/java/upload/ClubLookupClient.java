package upload;

import app.export.MatchJsonIo;
import app.model.EmailEntry;
import app.model.NamePair;
import app.upload.IxvoliaClient;
import app.util.IoUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks up the clubs of the vendor's service by the email address of their contact.
 */
public class ClubLookupClient {

    /**
     * Maps each email to its clubs, first the club id and second its name. A lookup that fails
     * gives an empty map, which the caller shows as no club found.
     */
    public static Map<String, ArrayList<NamePair>> fetchEmailList() {
        LinkedHashMap<String, ArrayList<NamePair>> clubs = new LinkedHashMap<>();
        Response response = null;
        try {
            response = IxvoliaClient.getClient().newCall(new Request.Builder()
                    .url(IxvoliaClient.IXVOLIA_HOST_URL + "/v1/clubs/emaillist").get().build()).execute();
            for (Map.Entry<String, ArrayList<EmailEntry>> list : MatchJsonIo.readEmailLists(response.body().byteStream()).entrySet()) {
                ArrayList<NamePair> pairs = new ArrayList<>();
                for (EmailEntry entry : list.getValue()) {
                    NamePair pair = new NamePair();
                    pair.first = entry.key;
                    pair.second = entry.value;
                    pairs.add(pair);
                }
                clubs.put(list.getKey(), pairs);
            }
        } catch (Exception e) {
            clubs.clear();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return clubs;
    }
}
