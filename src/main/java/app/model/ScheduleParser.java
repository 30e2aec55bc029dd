/*
 * Builds squads from a parsed JSON match document. Schedule ids and names come from "schedules",
 * and each shooter's "squads" entries are grouped by schedule id and then by squad number,
 * collecting shooter ids per squad. flattenSquads merges those groups into one number-keyed map.
 * The two filters test MatchItem labels with case-insensitive substring checks.
 */
package app.model;

import app.export.JsonMaps;
import app.util.NumberFormatter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ScheduleParser {
    /** Group squads by schedule id, each group keyed by squad number. */
    public static Map<String, TreeMap<Integer, Squad>> groupSquadsBySchedule(Map<String, Object> json) {
        // Built first so each squad can be tagged with its schedule's name; a schedule id absent
        // here gives a null scheduleName.
        Map<String, String> scheduleNames = new LinkedHashMap<String, String>();

        List<Map<String, Object>> schedules = (List<Map<String, Object>>) JsonMaps.getValue(json, "schedules");
        if (schedules != null) {
            for (Map<String, Object> schedule : schedules) {
                String id = (String) JsonMaps.getValue(schedule, "id");
                String name = (String) JsonMaps.getValue(schedule, "name");

                scheduleNames.put(id, name);
            }
        }

        Map<String, TreeMap<Integer, Squad>> map = new HashMap<String, TreeMap<Integer, Squad>>();
        List<Map<String, Object>> shooters = (List<Map<String, Object>>) JsonMaps.getValue(json,"shooters");
        if (shooters != null) {
            for (Map<String, Object> shooter : shooters) {
                List<Map<String, Object>> squads = (List<Map<String, Object>>) JsonMaps.getValue(shooter, "squads");
                if (squads == null) continue;

                for (Map<String, Object> squad : squads) {
                    String scheduleId = (String) JsonMaps.getValue(squad, "schedule_id");
                    // Groups are created on first sight, so the shooters' squad entries alone
                    // define which schedules and squads appear. An entry without a schedule_id
                    // groups under a null key.
                    TreeMap<Integer, Squad> squadList = map.get(scheduleId);
                    if (squadList == null) {
                        squadList = new TreeMap<Integer, Squad>();
                        map.put(scheduleId, squadList);
                    }

                    String squadNumber = (String) JsonMaps.getValue(squad, "number");
                    String squadName = (String) JsonMaps.getValue(squad, "name");
                    // An unparseable or absent number becomes -1, so all such squads in one
                    // schedule share a single entry keyed -1.
                    int number = NumberFormatter.parseIntOrDefault(squadNumber, -1);

                    // The first entry seen for a number fixes that squad's name and schedule name;
                    // later entries with another squad name only add their shooter id.
                    Squad entry = squadList.get(number);
                    if (entry == null) {
                        entry = new Squad();
                        entry.number = number;
                        entry.name = squadName;
                        entry.scheduleName = scheduleNames.get(scheduleId);
                        squadList.put(entry.number, entry);
                    }

                    String shooterId = (String) JsonMaps.getValue(shooter, "id");
                    // The shooter's id is added for every squad entry that shooter lists.
                    entry.shooterIds.add(shooterId);
                }
            }
        }

        return map;
    }

    /** Squads of all schedules in one map, keyed by squad number. */
    public static TreeMap<Integer, Squad> flattenSquads(Map<String, Object> json) {
        // Squads from different schedules that share a number collide. putAll keeps whichever one
        // the HashMap yields last, so squad 1 of two schedules leaves one Squad under key 1.
        Map<String, TreeMap<Integer, Squad>> map = groupSquadsBySchedule(json);

        TreeMap<Integer, Squad> squads = new TreeMap<Integer, Squad>();
        for (TreeMap<Integer, Squad> schedule : map.values())
            squads.putAll(schedule);

        return squads;
    }
    public static final JsonMaps.Filter<MatchItem> STAGE_FILTER = new JsonMaps.Filter<MatchItem>() {
        @Override
        public boolean test(MatchItem item) {
            // A label such as "Stage 3 Diagram" passes both this filter and DIAGRAM_FILTER; a null
            // label fails.
            return item.label != null && item.label.toLowerCase(Locale.ENGLISH).contains("stage");
        }
    };

    public static final JsonMaps.Filter<MatchItem> DIAGRAM_FILTER = new JsonMaps.Filter<MatchItem>() {
        @Override
        public boolean test(MatchItem item) {
            if (item.label == null) return false;

            String label = item.label.toLowerCase(Locale.ENGLISH);
            // "brief" also matches labels such as "Briefing" or "Stage Brief".
            return label.contains("diagram") || label.contains("brief");
        }
    };
}
