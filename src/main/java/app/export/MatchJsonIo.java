/*
 * Reads and writes a shooting match as JSON using Jackson's streaming parser and generator. It
 * covers the match definition (stages, shooters, scoring items, power factors), the score file
 * (current scorecards plus older versions as history), single scorecard files, device
 * announcements and lists, and several small preference files. Readers walk tokens by hand: each
 * loops on nextToken until its closing token, reads a field name, moves to the value, and passes
 * unknown containers to skipValue so the cursor stays aligned. Writers have matching readers that
 * use the same field names. Scores depend on the definition: readScores looks up stages and
 * shooters that readMatch loaded first.
 */
package app.export;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.json.JsonReadFeature;

import app.model.Category;
import app.model.NamedItem;
import app.model.ChronoCalculator;
import app.model.Rank;
import app.model.ScoreNote;
import app.model.Division;
import app.model.Zone;
import app.model.ErrorNote;
import app.model.EmailEntry;
import app.model.Match;
import app.model.Setting;
import app.model.Level;
import app.model.Listing;
import app.model.ScoreEntry;
import app.model.Attribute;
import app.model.ScoringItem;
import app.model.ServerException;
import app.model.Shooter;
import app.model.Competitor;
import app.model.NetworkAddress;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.model.MatchNotification;
import app.model.TargetZone;
import app.model.TimedPair;
import app.util.ArrayUtils;
import app.util.Base64Util;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All members are static and the class keeps no fields. All state lives in the Match, parser or
 * generator passed in.
 */
public class MatchJsonIo {


	/**
	 * Writes older versions of each scorecard under match_scores_history. The value is an object
	 * keyed by stage key, holding an object keyed by scorecard key, whose value is the array of
	 * older results in sorted order. readScoreHistory reads the same shape back.
	 */
	public static void writeScoreHistory(
			JsonGenerator jsonGen,
			ArrayList<Stage> stages
			) throws IOException  {
		jsonGen.writeObjectFieldStart("match_scores_history");
		for (int i = 0; i < stages.size(); i++) {
			Stage s = stages.get(i);
			// Stages without a key are left out, because readScores matches history to stages by
			// key.
			if (s.key != null) {
				final Map<String, StageResult> stageScoreCard = s.scorecards;
				// The stage object is opened lazily on the first scorecard that has history. A
				// stage whose scorecards have no history therefore writes nothing rather than an
				// empty object.
				boolean wroteStageKey = false;
				for (Map.Entry<String, StageResult> entry : stageScoreCard.entrySet()) {
					final String k = entry.getKey();
					final StageResult scorecard = entry.getValue();

					// Scorecards with no older results, or with a null key, are left out.
					if (scorecard.sortedResults != null && !scorecard.sortedResults.isEmpty() && k != null) {
						if (!wroteStageKey) {
							jsonGen.writeFieldName(s.key);
							jsonGen.writeStartObject();
							wroteStageKey = true;
						}
						jsonGen.writeFieldName(k);
						jsonGen.writeStartArray();
						for (StageResult rs : scorecard.sortedResults) {
							writeStageScore(jsonGen, rs);
						}
						jsonGen.writeEndArray();
					}
				}
				// Closes the stage object only if it was opened above; otherwise the nesting would
				// be unbalanced.
				if (wroteStageKey) {
					jsonGen.writeEndObject();
				}
			}
		}
		jsonGen.writeEndObject();
	}

	/**
	 * Reads an array of integer arrays; for example [[1,2],[3]] becomes {{1,2},{3}}. The parser
	 * must sit on the outer START_ARRAY. Each nextToken moves onto an inner START_ARRAY, and
	 * readIntArray consumes up to that inner END_ARRAY, so the loop ends on the outer END_ARRAY.
	 */
	public static int[][] readIntArrays(final JsonParser parser) throws IOException {
		final ArrayList<int[]> list = new ArrayList<int[]>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			list.add(readIntArray(parser));
		}
		// The list is copied into an array of exact size. An empty outer array gives a zero-length
		// result, not null.
		final int[][] out = new int[list.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	/**
	 * Writes the score file: match_id, the current scorecards under match_scores, and their older
	 * versions under match_scores_history. The generator is flushed but not closed, and it is
	 * returned, so outStream stays open for the caller; saveScores closes the stream itself.
	 */
	public static JsonGenerator writeMatchJson(
			final Match m,
			final OutputStream outStream
			) throws IOException  {
		final JsonGenerator jsonGen = (new JsonFactory()).createGenerator(outStream, JsonEncoding.UTF8);

		jsonGen.writeStartObject();
		// match_id is written, but readScores skips it. Scores attach to whatever match object the
		// caller passes in.
		jsonGen.writeStringField("match_id", m.id);

		writeScores(jsonGen, m.getStages());


		writeScoreHistory(jsonGen, m.getStages());

		jsonGen.writeEndObject();
		jsonGen.flush();
		outStream.flush();
		return jsonGen;
	}

	/**
	 * Reads the numbers of the array the parser sits on, stopping at its END_ARRAY. Each element
	 * is read with getIntValue, so elements must be numbers; for example [4,0,2] gives {4,0,2}.
	 */
	public static int[] readIntArray(final JsonParser parser) throws IOException {
		final ArrayList<Integer> list = new ArrayList<Integer>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			final String val = parser.getText();
			if (val != null) {
				list.add(parser.getIntValue());
			}
		}
		return ArrayUtils.toIntArray(list);
	}

	/**
	 * Same walk as readIntArray, but into a TreeSet, so duplicates collapse and order becomes
	 * ascending: [3,1,3] gives {1,3}. Used for a stage's hidden penalty and bonus lists, which
	 * writeIntSet writes back.
	 */
	public static TreeSet<Integer> readIntSet(final JsonParser parser) throws IOException {
		final TreeSet<Integer> list = new TreeSet<Integer>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			final String val = parser.getText();
			if (val != null) {
				list.add(parser.getIntValue());
			}
		}
		return list;
	}

	/**
	 * Writes one shooter object in the form readShooter reads back. Optional fields are written
	 * only when set, while the mod_* timestamps are always written, as JSON null when unset.
	 * Earlier versions of the shooter held in duplicates are written recursively under history,
	 * each as a full shooter object.
	 */
	public static void writeShooter(
			final Shooter sh,
			final JsonGenerator jsonGen,
			final JsonFactory jsonFactory
			) throws IOException {
		jsonGen.writeStartObject();
		jsonGen.writeStringField("sh_uuid", sh.customKey);
		jsonGen.writeStringField("sh_uid", sh.getKey());

		if (!StringUtils.isBlank(sh.alias)) {
			jsonGen.writeStringField("ps_verified_id", sh.alias);
		}

		// firstName goes to sh_ln and lastName to sh_fn. readShooter reads these two keys back
		// into the same fields, so the pair round-trips unchanged.
		jsonGen.writeStringField("sh_ln", sh.firstName != null ? sh.firstName:"");
		jsonGen.writeStringField("sh_fn", sh.lastName != null ? sh.lastName:"");
		if (!StringUtils.isBlank(sh.altName)) {
			jsonGen.writeStringField("sh_al", sh.altName);
		}
		if (!StringUtils.isBlank(sh.registration)) {
			jsonGen.writeStringField("sh_ro_code", sh.registration);
			// The registration timestamp is written only together with the registration itself.
			jsonGen.writeStringField("sh_ro_code_mod", sh.registrationUpdated);
		}
		if (!StringUtils.isBlank(sh.memberId)) {
			jsonGen.writeStringField("sh_id", sh.memberId);
		}

		// A place of 0 is written as -1.
		jsonGen.writeNumberField("sh_num", sh.place == 0 ? -1:sh.place);
		jsonGen.writeNumberField("sh_random", sh.shuffleKey);
		jsonGen.writeNumberField("sh_sqd", sh.squad);
		jsonGen.writeBooleanField("sh_del", sh.deleted);

		if (!StringUtils.isBlank(sh.divisionName)) {
			jsonGen.writeStringField("sh_team", sh.divisionName);
		}
		jsonGen.writeStringField("sh_eml", sh.email != null ? sh.email:"");
		if (sh.country != null) {
			jsonGen.writeStringField("sh_cc", sh.country);
		}
		if (sh.state != null) {
			jsonGen.writeStringField("sh_st", sh.state);
		}
		jsonGen.writeStringField("sh_dvp", sh.name);
		// A shooter with no division is written with the key MAJOR.
		jsonGen.writeStringField("sh_pf", sh.division == null ? "MAJOR":sh.division.key);
		if (!StringUtils.isBlank(sh.previousName)) {
			jsonGen.writeStringField("sh_dvp_decl", sh.previousName);
		}
		if (sh.previousDivision != null) {
			jsonGen.writeStringField("sh_pf_decl", sh.previousDivision.key);
		}
		jsonGen.writeStringField("sh_grd", sh.classification != null ? sh.classification:"");
		// Category membership becomes separate flag fields, which readShooter turns back into
		// categories. The full category list is also written below as sh_ctgs.
		if (sh.isInCategory("Lady")) {
			jsonGen.writeStringField("sh_gen", "FEMALE");
		}
		// Each age category present writes its own sh_age field, so a shooter in two age
		// categories gets the field twice. readShooter handles every occurrence in turn.
		if (sh.isInCategory("Junior")) {
			jsonGen.writeStringField("sh_age", "JUNIOR");
		}
		if (sh.isInCategory("Senior")) {
			jsonGen.writeStringField("sh_age", "SENIOR");
		}
		if (sh.isInCategory("Super Senior")) {
			jsonGen.writeStringField("sh_age", "SUPSNR");
		}
		if (sh.isInCategory("Foreign")) {
			jsonGen.writeBooleanField("sh_frn", true);
		}
		if (sh.isInCategory("Law Enforcement")) {
			jsonGen.writeBooleanField("sh_law", true);
		}
		if (sh.isInCategory("Military")) {
			jsonGen.writeBooleanField("sh_mil", true);
		}

		// A generator from the caller's factory builds text such as ["Lady","Junior"]. That text
		// then becomes the value of a single string field, which readShooter parses with a second
		// parser.
		if (sh.categories != null && !sh.categories.isEmpty()) {
			try {
				// the categories are stored as a JSON array inside a string field
				final StringWriter sw = new StringWriter();
				final JsonGenerator gen = jsonFactory.createGenerator(sw);
				gen.writeStartArray();
				if (sh.categories != null) {
					for (String c: sh.categories) {
						gen.writeString(c);
					}
				}
				gen.writeEndArray();
				gen.flush();
				gen.close();
				jsonGen.writeStringField("sh_ctgs", sw.toString());
			} catch (JsonGenerationException e) {
				// the categories are left out
			}
		}
		jsonGen.writeStringField("mod_ctgs", sh.notesUpdated);
		if (sh.tags != null && !sh.tags.isEmpty()) {
			// Check-in tags are written as a plain JSON array, unlike sh_ctgs.
			writeStringArray(jsonGen, "sh_chkins", sh.tags);
		}
		jsonGen.writeStringField("mod_chkins", sh.tagsUpdated);

		jsonGen.writeBooleanField("sh_wlk", sh.walk);
		// sh_whatif is omitted when false, and readShooter then leaves ifPrefix unset.
		if (sh.ifPrefix) {
			jsonGen.writeBooleanField("sh_whatif", sh.ifPrefix);
		}
		jsonGen.writeStringField("sh_mod", sh.createdAt);

		jsonGen.writeStringField("mod_pr", sh.memberIdUpdated);
		jsonGen.writeStringField("mod_dv", sh.nameUpdated);
		jsonGen.writeStringField("mod_pf", sh.divisionUpdated);
		jsonGen.writeStringField("mod_sq", sh.categoriesUpdated);
		jsonGen.writeStringField("mod_dl", sh.classificationUpdated);
		jsonGen.writeStringField("mod_dq", sh.squadUpdated);
		jsonGen.writeBooleanField("sh_dq", sh.disqualifiedFlag);
		if (!StringUtils.isBlank(sh.group)) {
			jsonGen.writeStringField("sh_dqrule", sh.group);
		}

		// Each property is written as an object with k, v and t. readShooter keeps only entries
		// that have all three.
		if (sh.properties != null) {
			jsonGen.writeArrayFieldStart("sh_meta");
			for (TimedPair p : sh.properties.values()) {
				jsonGen.writeStartObject();
				jsonGen.writeStringField("k", p.key);
				jsonGen.writeStringField("v", p.value);
				jsonGen.writeStringField("t", p.createdAt);
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		}

		// Recursion writes each earlier version with this same method, so those versions can carry
		// history of their own.
		if (sh.duplicates != null && !sh.duplicates.isEmpty()) {
			jsonGen.writeArrayFieldStart("history");
			for (Shooter i : sh.duplicates) {
				writeShooter(i, jsonGen, jsonFactory);
			}
			jsonGen.writeEndArray();
		}

		jsonGen.writeEndObject();
	}

	/**
	 * Parses the text built by buildDeviceAnnouncement into a NetworkAddress. It maps ps_matchid
	 * to description, ps_matchname to owner, ps_modified to location, ps_uniqueid to group and
	 * ps_battery to priority. Blank input returns null. A ps_port that is not a number parses to
	 * -1, and the result is then null.
	 */
	public static NetworkAddress parseDeviceAnnouncement(String json) throws IOException {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		try {
			parser = factory.createParser(json);
			// Moves onto the root START_OBJECT so the loop starts at the first field.
			parser.nextToken();
			NetworkAddress device = new NetworkAddress();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				JsonToken token = parser.nextToken();
				if ("ps_name".equals(field)) {
					String name = parser.getText();
					// the announced name carries a suffix after the last colon
					int lastIndexOf = name.lastIndexOf(":");
					// For example "Range tablet:abc" becomes "Range tablet". A name with several
					// colons loses only the part after the last one, and a name with no colon is
					// kept whole.
					if (lastIndexOf != -1) {
						name = name.substring(0, lastIndexOf);
					}
					device.name = name;
				} else if ("ps_port".equals(field)) {
					device.port = NumberFormatter.parseIntOrDefault(parser.getText(), -1);
				} else if ("ps_host".equals(field)) {
					device.address = parser.getText();
				} else if ("ps_matchid".equals(field)) {
					device.description = parser.getText();
				} else if ("ps_matchname".equals(field)) {
					device.owner = parser.getText();
				} else if ("ps_modified".equals(field)) {
					device.location = parser.getText();
				} else if ("ps_uniqueid".equals(field)) {
					device.group = parser.getText();
				} else if ("ps_battery".equals(field)) {
					device.priority = NumberFormatter.parseIntOrDefault(parser.getText(), -1);
				} else {
					skipValue(parser, token);
				}
			}
			// A device is returned only when its port is not -1.
			return device.port != -1 ? device : null;
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Writes the competitor history to shooterHistory.json in dir, through a temporary file in the
	 * same directory that is renamed over the target once complete. The map keys are not written;
	 * loadShooterHistory rebuilds them from the names.
	 */
	public static void writeShooterHistory(String dir, HashMap<String, Competitor> history) throws IOException {
		// The temporary file is created in dir itself, so the final rename stays within one
		// directory.
		File tempFile = File.createTempFile("shooterHistory", "temp", new File(dir));
		JsonGenerator gen = null;
		try {
			gen = new JsonFactory().createGenerator(tempFile, JsonEncoding.UTF8);
			gen.writeStartObject();
			gen.writeArrayFieldStart("match_shooter_history");
			for (Map.Entry<String, Competitor> entry : history.entrySet()) {
				gen.writeStartObject();
				Competitor item = entry.getValue();
				// Per-match-type values are written as arrays of one-entry objects, which
				// loadShooterHistory reads with readKeyValueArray.
				writeStringMapArray(gen, "sh_grd2", item.classifications);
				writeStringMapArray(gen, "sh_id2", item.memberIds);
				writeStringMapArray(gen, "sh_dv2", item.divisions);
				if (item.division != null) {
					// The division name is upper-cased with the English locale, so the text is the
					// same whatever the device locale.
					gen.writeStringField("sh_pf", item.division.name.toUpperCase(Locale.ENGLISH));
				}
				if (item.firstName != null) {
					gen.writeStringField("sh_fn", item.firstName);
				}
				if (item.lastName != null) {
					gen.writeStringField("sh_ln", item.lastName);
				}
				if (!StringUtils.isBlank(item.alias)) {
					gen.writeStringField("sh_al", item.alias);
				}
				if (item.email != null) {
					gen.writeStringField("sh_eml", item.email);
				}
				if (item.country != null) {
					gen.writeStringField("sh_cc", item.country);
				}
				if (item.state != null) {
					gen.writeStringField("sh_st", item.state);
				}
				if (item.categories != null && !item.categories.isEmpty()) {
					// Categories are joined into one escaped string here, not a JSON array as in
					// writeShooter. loadShooterHistory splits them with splitEscapedList.
					gen.writeStringField("sh_ctgs", ArrayUtils.joinEscaped(item.categories));
				}
				if (item.customFields != null && !item.customFields.isEmpty()) {
					gen.writeArrayFieldStart("sh_meta");
					for (TimedPair pair : item.customFields.values()) {
						gen.writeStartObject();
						gen.writeStringField("k", pair.key);
						gen.writeStringField("v", pair.value);
						gen.writeStringField("t", pair.createdAt);
						gen.writeEndObject();
					}
					gen.writeEndArray();
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeEndObject();
		} finally {
			// The generator is closed before the rename so that all buffered output has reached
			// the file.
			IoUtils.closeQuietly(gen);
		}
		// A failed rename leaves the temporary file in dir and reports its path in the exception.
		if (!tempFile.renameTo(new File(dir, "shooterHistory.json"))) {
			throw new IOException("Can't rename file " + tempFile.getAbsolutePath());
		}
	}

	/**
	 * Reads a server response object and returns a stream over its matchData field. That field is
	 * Base64 text of data compressed for InflaterInputStream, and it is decompressed as the stream
	 * is read. An error field whose text is not Success becomes a ServerException carrying that
	 * text.
	 */
	public static InputStream openMatchData(byte[] response) {
		try {
			JsonParser parser = null;
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(response);
				parser = new JsonFactory().createParser(in);
				parser.nextToken();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String field = parser.getCurrentName();
					// A null field name means the parser is not on a field, for example at the end
					// of truncated input. The loop stops and the method ends with No data.
					if (field == null) {
						break;
					}
					JsonToken token = parser.nextToken();
					if ("error".equals(field)) {
						String error = parser.getText();
						if (!"Success".equals(error)) {
							throw new ServerException(error);
						}
					} else if ("matchData".equals(field)) {
						String data = parser.getText();
						// The decoded bytes are held in memory, so closing the parser in finally
						// does not affect the returned stream.
						ByteArrayInputStream compressed = new ByteArrayInputStream(Base64Util.decode(data));
						return new InflaterInputStream(compressed);
					} else {
						skipValue(parser, token);
					}
				}
				// Reached when the object ends without a matchData field; the catch below turns
				// this into a ServerException.
				throw new Exception("No data");
			} catch (ServerException e) {
				// Rethrown as is, so the server's own message is not wrapped with the response
				// text.
				throw e;
			} catch (Exception e) {
				// Other failures carry the first 200 bytes of the response, with ... appended when
				// it is longer, to show what was received.
				throw new ServerException(e.getMessage() + " "
						+ (response.length > 200 ? new String(response, 0, 200) + "..." : new String(response)));
			} finally {
				IoUtils.closeQuietly(parser);
			}
		} catch (Throwable thrown) {
			// sneakyThrow lets the ServerException leave the method without a throws clause. It
			// never returns; the throw here only satisfies the compiler.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Writes one scorecard object using the field names readStageResult reads. Counts and flags
	 * that are zero or false are left out, and readStageResult then leaves those fields at their
	 * defaults. str is always written, as an empty array when there are no times.
	 */
	public static void writeStageScore(JsonGenerator gen, StageResult result) throws IOException {
		gen.writeStartObject();
		gen.writeStringField("shtr", result.name);
		gen.writeStringField("mod", result.uid);
		// hitsSecond goes to popm and hitsFirst to poph; readStageResult maps the keys back the
		// same way.
		gen.writeNumberField("popm", result.hitsSecond);
		gen.writeNumberField("poph", result.hitsFirst);
		if (result.hitsThird > 0) {
			gen.writeNumberField("popns", result.hitsThird);
		}
		if (result.hitsFourth > 0) {
			gen.writeNumberField("popnpm", result.hitsFourth);
		}
		if (result.disqualified) {
			gen.writeBooleanField("dnf", true);
		}
		// altTags and tags are written as dnfs and dqs, each only when non-empty.
		if (result.altTags != null && !result.altTags.isEmpty()) {
			gen.writeArrayFieldStart("dnfs");
			for (int i = 0; i < result.altTags.size(); i++) {
				gen.writeString(result.altTags.get(i));
			}
			gen.writeEndArray();
		}
		if (result.tags != null && !result.tags.isEmpty()) {
			gen.writeArrayFieldStart("dqs");
			for (int i = 0; i < result.tags.size(); i++) {
				gen.writeString(result.tags.get(i));
			}
			gen.writeEndArray();
		}
		// writeIntArray and writeIntMatrix leave the field out when the array is null or empty.
		writeIntArray(gen, "bons", result.zoneMisses);
		writeIntArray(gen, "pens", result.zoneHits);
		writeIntMatrix(gen, "bonss", result.missesByTarget);
		writeIntMatrix(gen, "penss", result.hitsByTarget);
		writeIntArray(gen, "tpts", result.shotCodes);
		if (result.procedurals != 0) {
			gen.writeNumberField("proc", result.procedurals);
		}
		// Each count becomes a one-key object, for example [{"x":2},{"y":1}], in the map's
		// iteration order.
		if (result.fieldCounts != null && !result.fieldCounts.isEmpty()) {
			gen.writeFieldName("proc_cnts");
			gen.writeStartArray();
			for (Map.Entry<String, Integer> entry : result.fieldCounts.entrySet()) {
				gen.writeStartObject();
				gen.writeNumberField(entry.getKey(), entry.getValue().intValue());
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		if (result.otsCount != 0) {
			gen.writeNumberField("ots", result.otsCount);
		}
		// apen_perc only has meaning alongside a non-zero apen, so it is written only inside this
		// branch.
		if (result.apenValue != 0) {
			gen.writeNumberField("apen", result.apenValue);
			if (result.apenPercent) {
				gen.writeBooleanField("apen_perc", true);
			}
		}
		if (result.totalPoints != 0) {
			gen.writeNumberField("rawpts", result.totalPoints);
		}
		gen.writeArrayFieldStart("str");
		if (result.times != null) {
			for (int i = 0; i < result.times.length; i++) {
				gen.writeNumber(result.times[i]);
			}
		}
		gen.writeEndArray();
		// ts carries the flat per-target values, while the nested form goes out as cts below.
		// readTargetHits accepts both forms under ts.
		if (result.packedShots != null) {
			gen.writeArrayFieldStart("ts");
			for (int i = 0; i < result.packedShots.length; i++) {
				gen.writeNumber(result.packedShots[i]);
			}
			gen.writeEndArray();
		}
		writeIntMatrix(gen, "cts", result.hitCounts);
		// The chrono values are written as flat fields of the scorecard, not as a nested object.
		if (result.stageInfo != null) {
			writeDoubleArray(gen, "velocities", result.stageInfo.scores);
			writeDoubleArray(gen, "weights", result.stageInfo.weights);
			if (!StringUtils.isBlank(result.stageInfo.label)) {
				gen.writeStringField("gear_check", result.stageInfo.label);
			}
			if (!StringUtils.isBlank(result.stageInfo.notes)) {
				gen.writeStringField("chrono_notes", result.stageInfo.notes);
			}
			if (!StringUtils.isBlank(result.stageInfo.reviewType)) {
				gen.writeStringField("rev_type", result.stageInfo.reviewType);
			}
		}
		if (result.fieldMap != null && !result.fieldMap.isEmpty()) {
			gen.writeArrayFieldStart("meta");
			for (TimedPair pair : result.fieldMap.values()) {
				gen.writeStartObject();
				gen.writeStringField("k", pair.key);
				gen.writeStringField("v", pair.value);
				gen.writeStringField("t", pair.createdAt);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		if (result.extraFlag) {
			gen.writeBooleanField("aprv", true);
		}
		if (result.sdq) {
			gen.writeBooleanField("stagedq", true);
		}
		if (!StringUtils.isBlank(result.comment)) {
			gen.writeStringField("stagedq_details", result.comment);
		}
		// The device id and name are always written, as JSON null when unset.
		gen.writeStringField("udid", result.deviceId);
		gen.writeStringField("dname", result.deviceName);
		gen.writeEndObject();
	}

	/**
	 * Reads a match from a 4 byte hex length prefix, the compressed match definition
	 * and, if any bytes follow, the compressed scores.
	 */
	public static void readCompressedMatch(Match match, byte[] data) throws IOException {
		// Example: a prefix of 00 00 01 2C gives 300. The definition is then bytes 4 to 303, and
		// any scores start at byte 304.
		int length = readLengthPrefix(data);
		InflaterInputStream in = null;
		try {
			in = new InflaterInputStream(new ByteArrayInputStream(data, 4, length));
			// The definition is read first because readScores looks up stages and shooters that
			// exist only once it is loaded.
			readMatchStream(in, match);
		} finally {
			IoUtils.closeQuietly(in);
		}
		int scoresOffset = length + 4;
		// Without trailing bytes, the match is loaded with no scores.
		if (data.length > scoresOffset) {
			InflaterInputStream scores = null;
			try {
				// The scores blob runs from the end of the definition to the end of the data; with
				// 1000 bytes and a 300-byte definition, that is 696 bytes.
				scores = new InflaterInputStream(new ByteArrayInputStream(data, scoresOffset, data.length - length - 4));
				readScoresStream(scores, match);
			} finally {
				IoUtils.closeQuietly(scores);
			}
		}
	}

	/**
	 * Writes a single scorecard to its own file, in the format readStageResultFile reads.
	 */
	public static void writeStageScoreFile(File file, StageResult result) throws IOException {
		JsonGenerator gen = null;
		Writer writer = null;
		try {
			writer = new FileWriter(file);
			gen = new JsonFactory().createGenerator(writer);
			writeStageScore(gen, result);
			writer.flush();
		} finally {
			IoUtils.closeAll(gen, writer);
		}
	}

	/**
	 * Reads a server reply, stores its logToken on the match, and returns Success or the server's
	 * error text. Any parse failure returns "Error: " followed by the first 200 bytes of the
	 * reply.
	 */
	public static String readLogTokenResponse(Match match, byte[] response) {
		JsonParser parser = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(response);
			parser = new JsonFactory().createParser(in);
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				// A null field name ends the walk as if the object were complete.
				if (field == null) {
					return "Success";
				}
				JsonToken token = parser.nextToken();
				// An error field returns at once, so a logToken that comes after it in the reply
				// is not read.
				if ("error".equals(field)) {
					return parser.getText();
				}
				if ("logToken".equals(field)) {
					match.logToken = parser.getText();
				} else {
					skipValue(parser, token);
				}
			}
			return "Success";
		} catch (Exception e) {
			return "Error: " + (response.length > 200 ? new String(response, 0, 200) + "..." : new String(response));
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Writes a list of targets under name, leaving the field out when the list is null or empty.
	 * readTargets reads the same fields back.
	 */
	public static void writeTargets(JsonGenerator gen, String name, ArrayList<StageScore> targets) throws IOException {
		if (targets != null && !targets.isEmpty()) {
			gen.writeArrayFieldStart(name);
			for (int i = 0; i < targets.size(); i++) {
				gen.writeStartObject();
				StageScore target = targets.get(i);
				gen.writeNumberField("target_number", target.count);
				if (!StringUtils.isBlank(target.label)) {
					gen.writeStringField("target_name", target.label);
				}
				gen.writeNumberField("target_reqshots", target.scoringType);
				if (target.penalties > 0) {
					gen.writeNumberField("target_maxnpms", target.penalties);
				}
				// scored is written as target_deleted, and only when true.
				if (target.scored) {
					gen.writeBooleanField("target_deleted", target.scored);
				}
				if (target.totalValue > 0.0) {
					gen.writeNumberField("target_xmult", target.totalValue);
				}
				if (target.bonus > 0.0) {
					gen.writeNumberField("target_precval", target.bonus);
				}
				if (target.items != null && !target.items.isEmpty()) {
					gen.writeArrayFieldStart("target_targdesc");
					for (TargetZone zone : target.items) {
						gen.writeStartArray();
						gen.writeString(zone.name);
						// whole values are written without a fraction
						if (zone.points == Math.floor(zone.points)) {
							// For example 5.0 is written as "5" and 2.5 as "2.5". Both are
							// strings, which readTargets parses back into points.
							gen.writeString(Integer.toString((int) zone.points));
						} else {
							gen.writeString(Double.toString(zone.points));
						}
						gen.writeEndArray();
					}
					gen.writeEndArray();
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Reads one bonus object from the match definition. flagged starts true and is cleared by
	 * bon_del: true. This matches writeMatchDefinition, which writes bon_del only for unflagged
	 * bonuses.
	 */
	public static ScoringItem readBonus(JsonParser parser) throws IOException {
		ScoringItem item = new ScoringItem();
		item.flagged = true;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("bon_name".equals(field)) {
				item.name = parser.getText();
			} else if ("bon_val".equals(field)) {
				item.points = parser.getDoubleValue();
			} else if ("bon_bin".equals(field)) {
				// isTrue accepts both a JSON true and the string "true", since getText gives
				// "true" for either.
				item.binary = isTrue(parser.getText());
			} else if ("bon_del".equals(field)) {
				item.flagged = !parser.getBooleanValue();
			} else if ("bon_mod".equals(field)) {
				item.modified = parser.getText();
			} else if ("bon_uuid".equals(field)) {
				item.uuid = parser.getText();
			} else if ("bon_warn".equals(field)) {
				item.warning = parser.getBooleanValue();
			} else {
				skipValue(parser, token);
			}
		}
		return item;
	}

	/**
	 * Writes the score file through a temporary file in dir, then renames it to fileName. A failed
	 * rename throws RuntimeException naming both paths.
	 */
	public static void saveScores(Match match, String fileName, File dir) throws IOException {
		FileOutputStream out = null;
		try {
			// createTempFile puts a generated part between fileName and .temp, so two saves do not
			// share a temporary file.
			File tempFile = File.createTempFile(fileName, ".temp", dir);
			out = new FileOutputStream(tempFile);
			writeMatchJson(match, out);
			File target = new File(dir, fileName);
			if (!tempFile.renameTo(target)) {
				throw new RuntimeException("Failed to rename " + tempFile.getAbsolutePath() + " to "
						+ target.getAbsolutePath());
			}
			tempFile.delete();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * getBooleanValue throws for a token that is not true or false, so sh_here, sh_paid and
	 * sh_staff must be JSON booleans.
	 */
	public static void addTagIfTrue(JsonParser parser, Shooter shooter, String tag) throws IOException {
		if (parser.getBooleanValue()) {
			shooter.addTag(tag);
		}
	}

	/**
	 * Reads a flat object of string values into a map, for example {"a":"red"} gives a=red. An
	 * array value is skipped and gives an empty map. Any other token also gives an empty map,
	 * without moving the parser.
	 */
	public static HashMap<String, String> readStringMap(JsonParser parser) throws IOException {
		HashMap<String, String> map = new HashMap<>();
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				map.put(parser.getCurrentName(), parser.getValueAsString());
			}
		} else if (parser.currentToken() == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				parser.skipChildren();
			}
		}
		return map;
	}

	/**
	 * Merges the stages of every classifier resource the match type lists, in order. A code found
	 * in a later resource replaces the earlier stage but keeps its position, because putAll on a
	 * LinkedHashMap keeps insertion order for existing keys.
	 */
	public static LinkedHashMap<String, Stage> loadClassifierStages(Match match) {
		LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
		for (String resource : match.type.classifierResources(match)) {
			stages.putAll(loadClassifierResource(resource, match));
		}
		return stages;
	}

	/**
	 * Reads {"emailList": {listName: {key: value}}} into lists in file order, with one EmailEntry
	 * per key/value pair. Other top-level fields are skipped.
	 */
	public static Map<String, ArrayList<EmailEntry>> readEmailLists(InputStream in) throws IOException {
		Map<String, ArrayList<EmailEntry>> lists = new LinkedHashMap<>();
		JsonParser parser = new JsonFactory().createParser(in);
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			if (field == null) {
				break;
			}
			JsonToken token = parser.nextToken();
			if ("emailList".equals(field)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String listName = parser.getCurrentName();
					if (listName == null) {
						break;
					}
					ArrayList<EmailEntry> entries = new ArrayList<>();
					// Moves onto the list's START_OBJECT so the inner loop starts at its first
					// key.
					parser.nextToken();
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						EmailEntry entry = new EmailEntry();
						entry.key = parser.getCurrentName();
						parser.nextToken();
						entry.value = parser.getText();
						entries.add(entry);
					}
					lists.put(listName, entries);
				}
			} else {
				skipValue(parser, token);
			}
		}
		return lists;
	}

	/**
	 * Reads DNF reasons, keeping one per uuid. A later entry with the same uuid replaces the
	 * earlier one but keeps its place in the order. Entries without a uuid all share the null key,
	 * so only the last of them survives.
	 */
	public static ArrayList<ScoreNote> readDnfReasons(JsonParser parser, JsonToken token) throws IOException {
		LinkedHashMap<String, ScoreNote> reasons = new LinkedHashMap<>();
		if (token != JsonToken.END_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				ScoreNote reason = new ScoreNote();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String field = parser.getCurrentName();
					JsonToken valueToken = parser.nextToken();
					if ("name".equals(field)) {
						reason.name = parser.getText();
					} else if ("uuid".equals(field)) {
						reason.note = parser.getText();
					} else {
						skipValue(parser, valueToken);
					}
				}
				reasons.put(reason.note, reason);
			}
		}
		return new ArrayList<>(reasons.values());
	}

	/**
	 * Same as readDnfReasons but for ErrorNote, where uuid goes to detail. Used for both match_dqs
	 * and match_sdqs.
	 */
	public static ArrayList<ErrorNote> readDqReasons(JsonParser parser, JsonToken token) throws IOException {
		LinkedHashMap<String, ErrorNote> reasons = new LinkedHashMap<>();
		if (token != JsonToken.END_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				ErrorNote reason = new ErrorNote();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String field = parser.getCurrentName();
					JsonToken valueToken = parser.nextToken();
					if ("name".equals(field)) {
						reason.name = parser.getText();
					} else if ("uuid".equals(field)) {
						reason.detail = parser.getText();
					} else {
						skipValue(parser, valueToken);
					}
				}
				reasons.put(reason.detail, reason);
			}
		}
		return new ArrayList<>(reasons.values());
	}

	/**
	 * Reads the device list that writeSourceDevices writes, starting before the root object. The
	 * loop ends on the root END_OBJECT or at end of input, so an empty file gives an empty list.
	 */
	public static ArrayList<NetworkAddress> readSourceDevices(JsonParser parser) throws IOException {
		ArrayList<NetworkAddress> devices = new ArrayList<>();
		parser.nextToken();
		while (true) {
			JsonToken token = parser.nextToken();
			if (token == null || token == JsonToken.END_OBJECT) {
				return devices;
			}
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("source_devices".equals(field)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					NetworkAddress device = new NetworkAddress();
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String key = parser.getCurrentName();
						JsonToken valueToken = parser.nextToken();
						if ("uuid".equals(key)) {
							device.group = parser.getText();
						} else if ("ssid".equals(key)) {
							device.serial = parser.getText();
						} else if ("name".equals(key)) {
							device.name = parser.getText();
						} else if ("addr".equals(key)) {
							device.address = parser.getText();
						} else if ("port".equals(key)) {
							// port and battery are read with getIntValue here, so they must be
							// JSON numbers. The announcement, by contrast, parses them from text.
							device.port = parser.getIntValue();
						} else if ("match_id".equals(key)) {
							device.description = parser.getText();
						} else if ("match_name".equals(key)) {
							device.owner = parser.getText();
						} else if ("modified".equals(key)) {
							device.location = parser.getText();
						} else if ("battery".equals(key)) {
							device.priority = parser.getIntValue();
						} else if ("pulled".equals(key)) {
							device.deleted = parser.getBooleanValue();
						} else if ("checked".equals(key)) {
							device.active = parser.getBooleanValue();
						} else if ("lastError".equals(key)) {
							device.remark = parser.getText();
						} else {
							skipValue(parser, valueToken);
						}
					}
					devices.add(device);
				}
			}
		}
	}

	/**
	 * Reads the device list from path. The parser is closed even when reading fails, and a missing
	 * file throws FileNotFoundException from createParser.
	 */
	public static ArrayList<NetworkAddress> loadSourceDevices(String path) throws IOException, FileNotFoundException {
		JsonParser parser = null;
		try {
			parser = new JsonFactory().createParser(new File(path));
			return readSourceDevices(parser);
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Reads {division: {name: value}} into sorted sets. A division whose value is not an object
	 * still gets an empty set. Entries equal under ScoreEntry.ORDER keep only the first.
	 */
	public static Map<String, TreeSet<ScoreEntry>> readDivisionPowerFactors(JsonParser parser, JsonToken token) throws IOException {
		Map<String, TreeSet<ScoreEntry>> map = new LinkedHashMap<>();
		// token id 2 is END_OBJECT
		if (parser.currentTokenId() != 2) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String division = parser.getCurrentName();
				TreeSet<ScoreEntry> entries = new TreeSet<>(ScoreEntry.byScore);
				// The division is put in the map before its entries are read. A division with no
				// power factors therefore still appears, and readMatch adds it to match.divisions.
				map.put(division, entries);
				if (parser.nextToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						parser.nextToken();
						// getValueAsInt also converts numeric strings, so {"Minor":"120"} and
						// {"Minor":120} both give 120. Values that cannot be converted give 0.
						int value = parser.getValueAsInt();
						ScoreEntry entry = new ScoreEntry();
						entry.name = name;
						entry.score = value;
						entries.add(entry);
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		return map;
	}

	/**
	 * Reads one match document using the names writeMatchDocument writes under match_docs: url to
	 * key, name to title, file to override, type to comment, and chksum to note.
	 */
	public static Setting readDocument(JsonParser parser) throws IOException {
		Setting document = new Setting();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			if (field == null) {
				break;
			}
			JsonToken token = parser.nextToken();
			if ("url".equals(field)) {
				document.key = parser.getText();
			} else if ("name".equals(field)) {
				document.title = parser.getText();
			} else if ("file".equals(field)) {
				document.override = parser.getText();
			} else if ("type".equals(field)) {
				document.comment = parser.getText();
			} else if ("chksum".equals(field)) {
				document.note = parser.getText();
			} else {
				skipValue(parser, token);
			}
		}
		return document;
	}

	/**
	 * Reads match_pfs, an array of power factor objects, into Divisions keyed by upper-cased name.
	 * Values are first parsed as integers; if any of them fails, the whole entry is built as a
	 * ScaledDivision from doubles instead. Array elements that are not objects are skipped.
	 */
	public static Map<String, Division> readPowerFactors(JsonParser parser, JsonToken token) throws IOException {
		Map<String, Division> map = new LinkedHashMap<>();
		// token id 4 is END_ARRAY, 1 is START_OBJECT
		if (parser.currentTokenId() != 4) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				if (parser.currentTokenId() == 1) {
					String name = null;
					String noShoot = null;
					String miss = null;
					String a = null;
					String b = null;
					String c = null;
					String d = null;
					String shortName = null;
					String disabled = null;
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String field = parser.getCurrentName();
						JsonToken valueToken = parser.nextToken();
						if ("name".equals(field)) {
							name = parser.getText();
						} else if ("short".equals(field)) {
							shortName = parser.getText();
						} else if ("A".equalsIgnoreCase(field)) {
							// The score keys are matched without regard to case, so "a" and "A"
							// fill the same value.
							a = parser.getText();
						} else if ("B".equalsIgnoreCase(field)) {
							b = parser.getText();
						} else if ("C".equalsIgnoreCase(field)) {
							c = parser.getText();
						} else if ("D".equalsIgnoreCase(field)) {
							d = parser.getText();
						} else if ("M".equalsIgnoreCase(field)) {
							miss = parser.getText();
						} else if ("NS".equalsIgnoreCase(field) || "PT".equalsIgnoreCase(field)) {
							// NS and PT both fill the no-shoot value. For example, NS "0" then PT
							// "10" gives "10", while NS "5" then PT "10" keeps "5".
							String value = parser.getText();
							// a non-zero value wins over an earlier zero one
							if (noShoot == null
									|| (NumberFormatter.parseIntOrDefault(noShoot, 0) == 0 && NumberFormatter.parseIntOrDefault(value, 0) != 0)) {
								noShoot = value;
							}
						} else if ("disabled".equals(field)) {
							disabled = parser.getText();
						} else {
							skipValue(parser, valueToken);
						}
					}
					try {
						// Integer.parseInt throws for a missing value or for text such as "4.5",
						// which sends the entry to the catch below. For example, A "4.5" gives a
						// ScaledDivision with 4.5, and every missing value becomes 0.0.
						String key = name.toUpperCase(Locale.ENGLISH);
						map.put(key,
								new Division(name, shortName, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c),
								Integer.parseInt(d), Integer.parseInt(miss), Integer.parseInt(noShoot), disabled));
					} catch (Exception e) {
						// values that are not whole numbers
						map.put(name.toUpperCase(Locale.ENGLISH),
								new Division.ScaledDivision(name, shortName, NumberFormatter.parseDoubleOrDefault(a, 0.0),
								NumberFormatter.parseDoubleOrDefault(b, 0.0), NumberFormatter.parseDoubleOrDefault(c, 0.0),
								NumberFormatter.parseDoubleOrDefault(d, 0.0), NumberFormatter.parseDoubleOrDefault(miss, 0.0),
								NumberFormatter.parseDoubleOrDefault(noShoot, 0.0), disabled));
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		return map;
	}

	/**
	 * Reads match_scores, an array of per-stage objects, and puts each scorecard into the matching
	 * stage's scorecards by shooter key. The stage is looked up only after its whole object is
	 * read, because stage_uuid, stage_number and the scores can appear in any order.
	 */
	public static void readStageScores(Match match, JsonParser parser) throws IOException {
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			ArrayList<StageResult> results = new ArrayList<>();
			String stageKey = null;
			int stageNumber = -1;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				JsonToken token = parser.nextToken();
				if ("stage_number".equals(field)) {
					// getValueAsInt converts the string form that writeScores uses, so "3" gives
					// 3. Text that is not a number gives -1.
					stageNumber = parser.getValueAsInt(-1);
				} else if ("stage_uuid".equals(field)) {
					stageKey = parser.getText();
				} else if ("stage_stagescores".equals(field)) {
					if (token != JsonToken.END_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							results.add(readStageResult(parser));
						}
					}
				} else {
					skipValue(parser, token);
				}
			}
			// Scorecards for a stage that cannot be found are dropped.
			Stage stage = match.findStage(stageKey, stageNumber);
			if (stage != null) {
				for (StageResult result : results) {
					if (result != null && result.name != null) {
						// A later scorecard with the same shooter key replaces the earlier one.
						stage.scorecards.put(result.name, result);
					}
				}
			}
		}
	}

	/**
	 * Reads one object with k, v and t into a TimedPair. Each caller decides which of the three
	 * must be present.
	 */
	public static TimedPair readMetadata(JsonParser parser) throws IOException {
		TimedPair pair = new TimedPair();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			// A null field name stops the walk early instead of reading past the object.
			if (field == null) {
				break;
			}
			JsonToken token = parser.nextToken();
			if ("k".equals(field)) {
				pair.key = parser.getText();
			} else if ("v".equals(field)) {
				// only string values are kept (token id 6)
				if (parser.currentTokenId() == 6) {
					pair.value = parser.getText();
				} else {
					skipValue(parser, token);
				}
			} else if ("t".equals(field)) {
				pair.createdAt = parser.getText();
			} else {
				skipValue(parser, token);
			}
		}
		return pair;
	}

	/**
	 * Appends the items of an array in the format saveScoringItemHistory writes. Items without a
	 * checked field keep ScoringItem's default for flagged.
	 */
	public static void readScoringItems(JsonParser parser, ArrayList<ScoringItem> items) throws IOException {
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			ScoringItem item = new ScoringItem();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				JsonToken token = parser.nextToken();
				if ("name".equals(field)) {
					item.name = parser.getText();
				} else if ("checked".equals(field)) {
					item.flagged = parser.getBooleanValue();
				} else if ("value".equals(field)) {
					item.points = parser.getDoubleValue();
				} else if ("binary".equals(field)) {
					item.binary = isTrue(parser.getText());
				} else if ("warning".equals(field)) {
					item.warning = parser.getBooleanValue();
				} else {
					skipValue(parser, token);
				}
			}
			items.add(item);
		}
	}

	/**
	 * Mirror of readBonus for penalties, with pen_* field names and the same inverted pen_del.
	 */
	public static ScoringItem readPenalty(JsonParser parser) throws IOException {
		ScoringItem item = new ScoringItem();
		item.flagged = true;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("pen_name".equals(field)) {
				item.name = parser.getText();
			} else if ("pen_val".equals(field)) {
				item.points = parser.getDoubleValue();
			} else if ("pen_bin".equals(field)) {
				item.binary = isTrue(parser.getText());
			} else if ("pen_del".equals(field)) {
				item.flagged = !parser.getBooleanValue();
			} else if ("pen_mod".equals(field)) {
				item.modified = parser.getText();
			} else if ("pen_uuid".equals(field)) {
				item.uuid = parser.getText();
			} else if ("pen_warn".equals(field)) {
				item.warning = parser.getBooleanValue();
			} else {
				skipValue(parser, token);
			}
		}
		return item;
	}

	/**
	 * Reads match_scores_history into history, nested as stage key, then scorecard key, then
	 * sorted older results. Existing inner maps and sets are reused, so results merge with any
	 * already present. A TreeSet with HISTORY_ORDER drops any result that compares equal to one it
	 * already holds.
	 */
	public static void readScoreHistory(HashMap<String, HashMap<String, TreeSet<StageResult>>> history, JsonParser parser) throws IOException {
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String stageKey = parser.getCurrentName();
			if (StringUtils.isBlank(stageKey)) {
				parser.skipChildren();
				continue;
			}
			// Moves onto the stage's START_OBJECT.
			parser.nextToken();
			HashMap<String, TreeSet<StageResult>> stageHistory = history.get(stageKey);
			if (stageHistory == null) {
				stageHistory = new HashMap<>();
				history.put(stageKey, stageHistory);
			}
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String shooterKey = parser.getCurrentName();
				// Moves onto the START_ARRAY holding this scorecard's older results.
				parser.nextToken();
				TreeSet<StageResult> results = stageHistory.get(shooterKey);
				if (results == null) {
					results = new TreeSet<>(StageResult.HISTORY_ORDER);
					stageHistory.put(shooterKey, results);
				}
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					results.add(readStageResult(parser));
				}
			}
		}
	}

	/**
	 * Reads one shooter object as written by writeShooter, also accepting the longer shooter_*
	 * names for many fields. Flags such as sh_gen, sh_age, sh_law, sh_mil and sh_frn become
	 * categories, and sh_here, sh_paid and sh_staff become tags. Defaults are applied only after
	 * every field has been read.
	 */
	public static Shooter readShooter(JsonParser parser, JsonFactory factory, Match match) throws IOException {
		Shooter shooter = new Shooter(-1);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("sh_sqd".equals(field) || "shooter_squad".equals(field)) {
				shooter.squad = parser.getIntValue();
			} else if ("sh_grd".equals(field) || "shooter_grade".equals(field)) {
				String grade = parser.getText();
				// GM is stored as G; every other grade is kept as is.
				if ("GM".equals(grade)) {
					grade = "G";
				}
				shooter.classification = grade;
			} else if ("sh_id".equals(field) || "shooter_id".equals(field)) {
				shooter.memberId = parser.getText();
			} else if ("sh_dvp".equals(field) || "shooter_divisionpistol".equals(field)) {
				shooter.name = parser.getText();
			} else if ("sh_pf".equals(field) || "shooter_powerfactor".equals(field)) {
				// The division is resolved against the match as it stands at this point. readMatch
				// later points shooters at the match_pfs definitions, because writeMatchDefinition
				// puts match_pfs after match_shooters.
				shooter.division = match.resolveDivision(parser.getText(), true);
			} else if ("sh_dvp_decl".equals(field)) {
				shooter.previousName = parser.getText();
			} else if ("sh_pf_decl".equals(field)) {
				shooter.previousDivision = match.resolveDivision(parser.getText(), true);
			} else if ("sh_mod".equals(field) || "shooter_modifieddate".equals(field)) {
				shooter.createdAt = parser.getText();
			} else if ("mod_pr".equals(field)) {
				shooter.memberIdUpdated = parser.getText();
			} else if ("mod_div".equals(field) || "mod_dv".equals(field)) {
				shooter.nameUpdated = parser.getText();
			} else if ("mod_pf".equals(field)) {
				shooter.divisionUpdated = parser.getText();
			} else if ("mod_sq".equals(field)) {
				shooter.categoriesUpdated = parser.getText();
			} else if ("mod_dl".equals(field)) {
				shooter.classificationUpdated = parser.getText();
			} else if ("mod_dq".equals(field)) {
				shooter.squadUpdated = parser.getText();
			} else if ("sh_num".equals(field) || "shooter_num".equals(field)) {
				shooter.place = parser.getIntValue();
			} else if ("sh_uuid".equals(field) || "shooter_uuid".equals(field)) {
				shooter.customKey = parser.getText();
			} else if ("sh_uid".equals(field)) {
				shooter.setKey(parser.getText());
			} else if ("ps_verified_id".equals(field)) {
				shooter.alias = parser.getText();
			} else if ("sh_ln".equals(field) || "shooter_lastname".equals(field)) {
				shooter.firstName = parser.getText();
			} else if ("sh_fn".equals(field) || "shooter_firstname".equals(field)) {
				shooter.lastName = parser.getText();
			} else if ("sh_al".equals(field)) {
				shooter.altName = parser.getText();
			} else if ("sh_ro_code".equals(field)) {
				shooter.registration = parser.getText();
			} else if ("sh_ro_code_mod".equals(field) || "sh_ro_code_mode".equals(field)) {
				shooter.registrationUpdated = parser.getText();
			} else if ("sh_eml".equals(field) || "shooter_email".equals(field)) {
				shooter.email = parser.getText();
			} else if ("sh_gen".equals(field) || "shooter_gender".equals(field)) {
				// Only FEMALE, in any case, adds a category; other values are ignored.
				if (parser.getText().equalsIgnoreCase("FEMALE")) {
					shooter.addCategory("Lady");
				}
			} else if ("sh_age".equals(field) || "shooter_age".equals(field)) {
				String age = parser.getText();
				// JUNIOR is matched in any case, while SENIOR and SUPSNR must be upper case.
				if (age.equalsIgnoreCase("JUNIOR")) {
					shooter.addCategory("Junior");
				} else if (age.equals("SENIOR")) {
					shooter.addCategory("Senior");
				} else if (age.equals("SUPSNR")) {
					shooter.addCategory("Super Senior");
				}
			} else if ("sh_law".equals(field) || "shooter_law".equals(field)) {
				if (parser.getBooleanValue()) {
					shooter.addCategory("Law Enforcement");
				}
			} else if ("sh_mil".equals(field) || "shooter_military".equals(field)) {
				if (parser.getBooleanValue()) {
					shooter.addCategory("Military");
				}
			} else if ("sh_frn".equals(field) || "shooter_foreign".equals(field)) {
				if (parser.getBooleanValue()) {
					shooter.addCategory("Foreign");
				}
			} else if ("mod_ctgs".equals(field)) {
				shooter.notesUpdated = parser.getText();
			} else if ("sh_ctgs".equals(field)) {
				// the categories are a JSON array stored in a string
				try {
					// The string value is itself JSON, so a second parser from the same factory
					// reads it. A value that is not an array adds nothing.
					JsonParser categoriesParser = factory.createParser(parser.getText());
					if (categoriesParser.nextToken() == JsonToken.START_ARRAY) {
						while (categoriesParser.nextToken() != JsonToken.END_ARRAY) {
							String category = categoriesParser.getText();
							if (category != null) {
								shooter.addCategory(category);
							}
						}
					}
				} catch (JsonParseException e) {
					// malformed categories are ignored
				}
			} else if ("mod_chkins".equals(field)) {
				// token id 3 is START_ARRAY
				if (parser.currentTokenId() == 3) {
					// The array form is consumed and discarded, leaving the parser on its
					// END_ARRAY; only the string form sets tagsUpdated.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// skips the array
					}
				} else {
					shooter.tagsUpdated = parser.getText();
				}
			} else if ("sh_chkins".equals(field)) {
				shooter.tags = readStringSet(parser, token);
			} else if ("sh_here".equals(field)) {
				addTagIfTrue(parser, shooter, "Checked in");
			} else if ("sh_paid".equals(field)) {
				addTagIfTrue(parser, shooter, "Paid");
			} else if ("sh_staff".equals(field)) {
				addTagIfTrue(parser, shooter, "Staff");
			} else if ("sh_dq".equals(field) || "shooter_dq".equals(field)) {
				shooter.disqualifiedFlag = parser.getBooleanValue();
			} else if ("sh_dqrule".equals(field)) {
				shooter.group = parser.getText();
			} else if ("sh_del".equals(field) || "shooter_deleted".equals(field)) {
				shooter.deleted = parser.getBooleanValue();
			} else if ("sh_cc".equals(field)) {
				shooter.country = parser.getText();
			} else if ("sh_st".equals(field)) {
				shooter.state = parser.getText();
			} else if ("mod_rnd".equals(field)) {
				shooter.shuffleUpdated = parser.getText();
			} else if ("sh_random".equals(field)) {
				shooter.shuffleKey = parser.getIntValue();
			} else if ("sh_wlk".equals(field)) {
				shooter.walk = parser.getBooleanValue();
			} else if ("sh_whatif".equals(field)) {
				shooter.ifPrefix = parser.getBooleanValue();
			} else if ("sh_team".equals(field)) {
				shooter.divisionName = parser.getText();
			} else if ("sh_meta".equals(field)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					TimedPair pair = readMetadata(parser);
					// Entries missing any of key, value or time are dropped.
					if (pair.key != null && pair.value != null && pair.createdAt != null) {
						shooter.putProperty(pair);
					}
				}
			} else if ("history".equals(field)) {
				// Earlier versions are read recursively and ordered by Shooter.byCreatedAt. Two
				// versions that compare equal keep only the first.
				shooter.duplicates = new TreeSet<>(Shooter.byCreatedAt);
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Shooter previous = readShooter(parser, factory, match);
					shooter.duplicates.add(previous);
				}
			} else {
				skipValue(parser, token);
			}
		}
		// A negative squad is stored as 0.
		if (shooter.squad < 0) {
			shooter.squad = 0;
		}
		// Runs after the loop so that it sees every field read above.
		shooter.initTimestamps();
		// A shooter without a sh_uuid value is marked as walk.
		if (StringUtils.isBlank(shooter.customKey)) {
			shooter.walk = true;
		}
		return shooter;
	}

	/**
	 * Reads one stage object as written by writeMatchDefinition. number is used unless the object
	 * has its own stage_number. Several numeric fields are read from text with defaults, so both
	 * numbers and numeric strings are accepted for them.
	 */
	public static Stage readStage(int number, JsonParser parser) throws IOException {
		Stage stage = new Stage();
		stage.number = number;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("stage_classifiercode".equals(field)) {
				stage.customName = parser.getText();
			} else if ("stage_strings".equals(field)) {
				// stage_strings text that is not a number gives 1.
				stage.roundCount = NumberFormatter.parseIntOrDefault(parser.getText(), 1);
			} else if ("stage_number".equals(field)) {
				stage.number = NumberFormatter.parseIntOrDefault(parser.getText(), 1);
			} else if ("stage_scoretype".equals(field)) {
				stage.scoreType = Stage.ScoreType.fromCode(parser.getText());
			} else if ("stage_modifieddate".equals(field)) {
				stage.modifiedDate = parser.getText();
			} else if ("stage_name".equals(field)) {
				stage.name = parser.getText();
			} else if ("stage_poppers".equals(field)) {
				stage.position = parser.getIntValue();
			} else if ("stage_noshoots".equals(field)) {
				stage.tieBreak = parser.getBooleanValue();
			} else if ("stage_numtargs".equals(field)) {
				stage.shotCount = parser.getIntValue();
			} else if ("stage_uuid".equals(field)) {
				stage.key = parser.getText();
			} else if ("stage_classictargets".equals(field)) {
				stage.scoringEnabled = parser.getBooleanValue();
			} else if ("stage_classifier".equals(field)) {
				stage.customNameEnabled = parser.getBooleanValue();
			} else if ("stage_targets".equals(field)) {
				stage.targets.addAll(readTargets(parser));
			} else if ("stage_customtargets".equals(field)) {
				stage.secondaryTargets.addAll(readTargets(parser));
			} else if ("stage_tppoints".equals(field)) {
				stage.timePlusCap = parser.getIntValue();
			} else if ("stage_poppers_maxnpms".equals(field)) {
				stage.shotsLimit = parser.getIntValue();
			} else if ("stage_removeworststring".equals(field)) {
				// either a boolean or a number of strings
				String value = parser.getText();
				// "true" gives 1, "false" and other non-numbers give 0, and "3" gives 3.
				// writeMatchDefinition writes 1 back as true and 0 as false.
				int removeWorst = 1;
				if (!"true".equalsIgnoreCase(value)) {
					removeWorst = NumberFormatter.parseIntOrDefault(value, 0);
				}
				stage.multiplier = removeWorst;
			} else if ("stage_maxstringtime".equals(field) || "stage_maxStringTime".equals(field)) {
				stage.fixedTime = parser.getDoubleValue();
			} else if ("stage_dqvalue".equals(field)) {
				stage.extraScore = parser.getDoubleValue();
			} else if ("stage_stagepointsmultiplier".equals(field)) {
				stage.timeMode = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("stage_squadrotation".equals(field)) {
				stage.rawMode = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("stage_penaltiestohide".equals(field)) {
				stage.excludedTargets = readIntSet(parser);
			} else if ("stage_bonusestohide".equals(field)) {
				stage.dnfTargets = readIntSet(parser);
			} else if ("stage_deleted".equals(field)) {
				stage.hidden = parser.getBooleanValue();
			} else if ("stage_exclude".equals(field)) {
				stage.flagged = parser.getBooleanValue();
			} else if ("stage_img".equals(field)) {
				String image = parser.getText();
				// A blank image name is stored as null, so writeMatchDefinition leaves stage_img
				// out.
				if (StringUtils.isBlank(image)) {
					image = null;
				}
				stage.pdfPath = image;
			} else if ("stage_img_mod".equals(field)) {
				stage.pdfKey = parser.getText();
			} else if ("stage_briefing".equals(field)) {
				stage.resultsKey = parser.getText();
			} else if ("stage_walkthrough".equals(field)) {
				stage.variant = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("stage_doesntrequiretime".equals(field)) {
				// The flag is stored inverted: stage_doesntrequiretime true gives countsTargets
				// false.
				stage.countsTargets = !parser.getBooleanValue();
			} else if ("stage_prsnsval".equals(field)) {
				stage.bonusTime = parser.getDoubleValue();
			} else {
				skipValue(parser, token);
			}
		}
		// A stage without a key gets a fresh uuid, so readStageScores and the score history can
		// match it by key.
		if (StringUtils.isBlank(stage.key)) {
			stage.key = StringUtils.newUuid();
		}
		return stage;
	}

	/**
	 * Leaves an existing holder alone, so values already read from earlier chrono fields are kept.
	 */
	public static void ensureChronoData(StageResult result) {
		if (result.stageInfo == null) {
			result.stageInfo = new ChronoCalculator();
		}
	}

	/**
	 * Reads one scorecard object, from a score file, a scorecard file or a nested history entry.
	 * It accepts both the short keys writeStageScore uses and the longer stagescore_* names. The
	 * loop also ends at end of input, so a truncated scorecard returns whatever was read.
	 */
	public static StageResult readStageResult(JsonParser parser) throws IOException {
		StageResult result = new StageResult();
		while (true) {
			JsonToken token = parser.nextToken();
			// A null token means end of input.
			if (token == null || token == JsonToken.END_OBJECT) {
				return result;
			}
			String field = parser.getCurrentName();
			JsonToken valueToken = parser.nextToken();
			if ("shtr".equals(field) || "stagescore_shooteruuid".equals(field)) {
				result.name = parser.getText();
			} else if ("str".equals(field) || "stagescore_stringtimes".equals(field)) {
				ArrayList<Double> times = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					String value = parser.getText();
					if (value != null) {
						// Text that is not a number becomes 9999.99 before it is passed to
						// roundToTwoDecimals.
						times.add(Double.valueOf(NumberFormatter.roundToTwoDecimals(NumberFormatter.parseDoubleOrDefault(value, 9999.99))));
					}
				}
				result.times = ArrayUtils.toDoubleArray(times);
			} else if ("ts".equals(field)) {
				readTargetHits(result, parser);
			} else if ("cts".equals(field)) {
				// cts and the nested form of ts both fill hitCounts; whichever comes later in the
				// object wins.
				result.hitCounts = readIntArrays(parser);
			} else if ("bons".equals(field)) {
				result.zoneMisses = readIntArray(parser);
			} else if ("pens".equals(field)) {
				result.zoneHits = readIntArray(parser);
			} else if ("penss".equals(field)) {
				result.hitsByTarget = readIntArrays(parser);
			} else if ("bonss".equals(field)) {
				result.missesByTarget = readIntArrays(parser);
			} else if ("tpts".equals(field)) {
				ArrayList<Integer> points = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// token id 8 is a floating point number
					if (parser.currentTokenId() == 8) {
						double value = parser.getDoubleValue();
						// Floats are truncated toward zero, and any negative becomes -1: 2.7 gives
						// 2, and -0.5 gives -1.
						points.add(Integer.valueOf(value < 0.0 ? -1 : (int) value));
					} else {
						points.add(Integer.valueOf(parser.getIntValue()));
					}
				}
				// An empty tpts array leaves shotCodes as it was.
				if (!points.isEmpty()) {
					result.shotCodes = ArrayUtils.toIntArray(points);
				}
			} else if ("mod".equals(field) || "stagescore_modifieddate".equals(field)) {
				result.uid = parser.getText();
			} else if ("popm".equals(field) || "stagescore_poppermisses".equals(field)) {
				// Counts are parsed from text with a default of 0. Numbers and numeric strings
				// both work, and anything else gives 0.
				result.hitsSecond = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("poph".equals(field) || "stagescore_popperhits".equals(field)) {
				result.hitsFirst = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("popnpm".equals(field)) {
				result.hitsFourth = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("popns".equals(field)) {
				result.hitsThird = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("ots".equals(field)) {
				result.otsCount = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("apen".equals(field)) {
				result.apenValue = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("apen_perc".equals(field)) {
				result.apenPercent = parser.getBooleanValue();
			} else if ("rawpts".equals(field)) {
				result.totalPoints = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("proc".equals(field) || "stagescore_procedurals".equals(field)) {
				result.procedurals = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
			} else if ("proc_cnts".equals(field)) {
				// Each element of proc_cnts is a one-key object. Pairs are kept in file order, and
				// a repeated name keeps the last count.
				result.fieldCounts = new LinkedHashMap<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						parser.nextToken();
						int count = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
						result.fieldCounts.put(name, count);
					}
				}
			} else if ("dnf".equals(field)) {
				// getValueAsBoolean converts other token types instead of throwing, with false as
				// the fallback.
				result.disqualified = parser.getValueAsBoolean(false);
			} else if ("dnfs".equals(field)) {
				ArrayList<String> dnfs = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					if (parser.getText() != null) {
						dnfs.add(parser.getText());
					}
				}
				// Empty lists leave the field as it was, so writeStageScore still omits it.
				if (!dnfs.isEmpty()) {
					result.altTags = dnfs;
				}
			} else if ("dqs".equals(field)) {
				ArrayList<String> dqs = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					if (parser.getText() != null) {
						dqs.add(parser.getText());
					}
				}
				if (!dqs.isEmpty()) {
					result.tags = dqs;
				}
			} else if ("aprv".equals(field)) {
				result.extraFlag = parser.getBooleanValue();
			} else if ("stagedq".equals(field)) {
				result.sdq = parser.getBooleanValue();
			} else if ("stagedq_details".equals(field)) {
				result.comment = parser.getText();
			} else if ("udid".equals(field)) {
				result.deviceId = parser.getText();
			} else if ("dname".equals(field)) {
				result.deviceName = parser.getText();
			} else if ("meta".equals(field)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					TimedPair pair = readMetadata(parser);
					// As for shooters, entries missing any of key, value or time are dropped.
					if (pair.key != null && pair.value != null && pair.createdAt != null) {
						result.addMetadata(pair);
					}
				}
			} else if ("velocities".equals(field)) {
				// Chrono fields sit flat in the scorecard. ChronoCalculator is created on the first of
				// them, so a scorecard with none keeps chrono null and writeStageScore writes none
				// of them.
				ensureChronoData(result);
				// The first chrono field creates the holder, and later ones fill the same
				// instance.
				result.stageInfo.scores = readDoubleArray(parser);
			} else if ("weights".equals(field)) {
				ensureChronoData(result);
				result.stageInfo.weights = readDoubleArray(parser);
			} else if ("gear_check".equals(field)) {
				ensureChronoData(result);
				result.stageInfo.label = parser.getText();
			} else if ("chrono_notes".equals(field)) {
				ensureChronoData(result);
				result.stageInfo.notes = parser.getText();
			} else if ("rev_type".equals(field)) {
				ensureChronoData(result);
				result.stageInfo.reviewType = parser.getText();
			} else if ("history".equals(field)) {
				// Each history entry is a full scorecard read recursively. The set is created on
				// the first entry, so an empty history array leaves sortedResults null.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					if (result.sortedResults == null) {
						result.sortedResults = new TreeSet<>(StageResult.HISTORY_ORDER);
					}
					StageResult previous = readStageResult(parser);
					result.sortedResults.add(previous);
				}
			} else {
				skipValue(parser, valueToken);
			}
		}
	}

	/**
	 * Builds the announcement text that parseDeviceAnnouncement reads. ps_name joins the device
	 * name and suffix with a colon, and the port and battery are written as numbers.
	 */
	public static String buildDeviceAnnouncement(Match match, String host, int port, String deviceName, String nameSuffix,
			String uniqueId, int battery) throws IOException {
		StringWriter writer = new StringWriter();
		JsonFactory factory = new JsonFactory();
		JsonGenerator gen = null;
		try {
			gen = factory.createGenerator(writer);
			gen.writeStartObject();
			gen.writeStringField("ps_name", deviceName + ":" + nameSuffix);
			gen.writeStringField("ps_uniqueid", uniqueId);
			gen.writeNumberField("ps_port", port);
			gen.writeStringField("ps_host", host);
			gen.writeStringField("ps_matchid", match.id);
			gen.writeStringField("ps_matchname", match.name);
			gen.writeStringField("ps_modified", match.lastModified());
			gen.writeNumberField("ps_battery", battery);
			gen.writeEndObject();
			// Flushed before the generator is closed, so the writer holds the whole object when
			// toString reads it.
			gen.flush();
		} finally {
			IoUtils.closeQuietly(gen);
		}
		return writer.toString();
	}

	/**
	 * Reads a file written by writeStageScoreFile and trims its target hits to the stage's
	 * targets. Returns null when the file does not exist or the scorecard has no shooter key.
	 */
	public static StageResult readStageResultFile(Stage stage, File file) throws IOException, FileNotFoundException {
		if (!file.exists()) {
			return null;
		}
		FileReader reader = null;
		StageResult result;
		try {
			reader = new FileReader(file);
			// Raw control characters inside strings are accepted, so text with unescaped newlines
			// or tabs still parses.
			JsonParser parser = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build().createParser(reader);
			// Moves onto the root START_OBJECT; readStageResult then reads from the first field.
			parser.nextToken();
			result = readStageResult(parser);
			if (result.name == null) {
				return null;
			}
			trimTargetHits(stage, result);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return result;
	}

	/**
	 * Returns the first classifier stage whose code appears anywhere in stageName, for example
	 * code 99-11 in "Stage 2 99-11", or null when none matches. The resources are read again on
	 * each call, so the stage returned is a fresh object.
	 */
	public static Stage findClassifierStage(Match match, String stageName) {
		for (Map.Entry<String, Stage> entry : loadClassifierStages(match).entrySet()) {
			if (stageName.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Appends the stages of match_stages, numbering each by its position as stages.size() plus
	 * one. That number is a default which stage_number can override.
	 */
	public static void readStages(ArrayList<Stage> stages, JsonParser parser) throws IOException {
		if (parser.currentTokenId() != 4) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				stages.add(readStage(stages.size() + 1, parser));
			}
		}
	}

	/** Reads the first 4 bytes as a big-endian length. */
	public static int readLengthPrefix(byte[] data) {
		// Each byte becomes two hex digits, with a leading 0 for values below 16, and parseHex
		// reads the eight digits back: 00 00 01 2C gives "0000012c" and then 300.
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			String digits = Integer.toHexString(data[i] & 0xff);
			if (digits.length() == 1) {
				hex.append('0');
			}
			hex.append(digits);
		}
		// A first byte of 0x80 or more makes the result overflow int into a negative value.
		return parseHex(hex.toString());
	}

	/**
	 * Reads a JSON array of strings into a set that keeps first-seen order and drops JSON nulls
	 * and repeats: ["a",null,"b","a"] gives {a, b}.
	 */
	public static LinkedHashSet<String> readStringSet(JsonParser parser, JsonToken token) throws IOException {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		if (token != JsonToken.END_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				if (parser.currentToken() != JsonToken.VALUE_NULL) {
					String value = parser.getText();
					if (value != null) {
						set.add(value);
					}
				}
			}
		}
		return set;
	}

	/**
	 * Reads only the top-level scalar fields of a match definition to build a list entry, skipping
	 * nested objects and arrays such as shooters and stages. Returns null when level ends up null,
	 * which includes a missing match_type and empty input.
	 */
	public static Listing readMatchSummary(JsonParser parser) throws IOException {
		Listing summary = new Listing();
		// first is null for empty input, which skips the loop.
		JsonToken first = parser.nextToken();
		int found = 0;
		while (first != null && parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			// Containers are skipped whole, which keeps the walk at the top level.
			if (token == null || token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
				parser.skipChildren();
				continue;
			}
			boolean known = true;
			// The mapping is match_date to sortKey, match_name to state, match_id to title,
			// match_reg_id to city, match_subtype to url and match_matchpw to photo.
			if ("match_date".equals(field)) {
				summary.sortKey = parser.getText();
			} else if ("match_name".equals(field)) {
				summary.state = parser.getText();
			} else if ("match_id".equals(field)) {
				summary.title = parser.getText();
			} else if ("match_reg_id".equals(field)) {
				summary.city = parser.getText();
			} else if ("match_type".equals(field)) {
				summary.level = Match.MatchType.fromName(parser.getText());
			} else if ("match_subtype".equals(field)) {
				summary.url = parser.getText();
			} else if ("match_secure".equals(field)) {
				summary.enabled = parser.getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
			} else if ("match_matchpw".equals(field)) {
				summary.photo = parser.getText();
			} else if ("match_template".equals(field)) {
				summary.featured = parser.getBooleanValue();
			} else if ("match_library".equals(field)) {
				summary.archived = parser.getBooleanValue();
			} else {
				known = false;
			}
			if (known) {
				found++;
			}
			// Reading stops once more than ten recognised fields have been counted.
			if (found > 10) {
				break;
			}
		}
		return summary.level == null ? null : summary;
	}

	/**
	 * Reads an array of one-key objects, as written by writeStringMapArray, into one map:
	 * [{"a":"1"},{"b":"2"}] gives {a=1, b=2}. A repeated key keeps the last value.
	 */
	public static HashMap<String, String> readKeyValueArray(JsonParser parser) throws IOException {
		HashMap<String, String> map = new HashMap<>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();
				map.put(key, parser.getText());
			}
		}
		return map;
	}

	/**
	 * Summary from a plain definition file; the parser is closed even on failure.
	 */
	public static Listing readMatchSummaryFile(File file) throws IOException, FileNotFoundException {
		JsonParser parser = null;
		try {
			parser = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build().createParser(file);
			return readMatchSummary(parser);
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/** Reads "ts" as either per-target hit values or, for nested arrays, per-target counts. */
	public static void readTargetHits(StageResult result, JsonParser parser) throws IOException {
		// The list holds int[] rows in the nested form and Long values in the flat form.
		ArrayList list = new ArrayList<>();
		boolean nested = false;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (parser.currentTokenId() == 3) {
				list.add(readIntArray(parser));
				nested = true;
				continue;
			}
			if (parser.getText() != null) {
				try {
					if (parser.currentTokenId() == 8) {
						// A float counts as a hit flag: 0.0 gives 0, and any other value, such as
						// 2.5, gives 1.
						list.add(parser.getDoubleValue() == 0.0 ? Long.valueOf(0L) : Long.valueOf(1L));
						continue;
					}
					// Text that is not a number makes getLongValue throw, and that element is
					// skipped.
					list.add(Long.valueOf(parser.getLongValue()));
				} catch (Exception e) {
					// values that are not numbers are skipped
				}
			}
		}
		// An empty ts array leaves both fields as they were.
		if (!list.isEmpty()) {
			if (nested) {
				int size = list.size();
				int[][] counts = new int[size][];
				for (int i = 0; i < size; i++) {
					counts[i] = (int[]) list.get(i);
				}
				result.hitCounts = counts;
			} else {
				result.packedShots = ArrayUtils.toLongArray(list);
			}
		}
	}

	/**
	 * The parser is closed when done, which with Jackson's default AUTO_CLOSE_SOURCE also closes
	 * the stream.
	 */
	public static Listing readMatchSummaryStream(InputStream in) throws IOException {
		JsonParser parser = null;
		try {
			parser = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build().createParser(in);
			return readMatchSummary(parser);
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Reads an array of target objects as written by writeTargets. Each zone in target_targdesc is
	 * an array whose first element is the name and whose second is the points, given as a number
	 * or numeric text. Any further elements are skipped.
	 */
	public static ArrayList<StageScore> readTargets(JsonParser parser) throws IOException {
		ArrayList<StageScore> targets = new ArrayList<>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			StageScore target = new StageScore();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				JsonToken token = parser.nextToken();
				if ("target_maxnpms".equals(field)) {
					target.penalties = parser.getIntValue();
				} else if ("target_number".equals(field)) {
					target.count = parser.getIntValue();
				} else if ("target_reqshots".equals(field)) {
					target.scoringType = parser.getIntValue();
				} else if ("target_deleted".equals(field)) {
					target.scored = parser.getBooleanValue();
				} else if ("target_xmult".equals(field)) {
					target.totalValue = parser.getDoubleValue();
				} else if ("target_name".equals(field)) {
					target.label = parser.getText();
				} else if ("target_precval".equals(field)) {
					target.bonus = parser.getDoubleValue();
				} else if ("target_targdesc".equals(field)) {
					// each zone is an array of a name and a value
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						TargetZone zone = new TargetZone();
						// Moves onto the first element, the zone name.
						parser.nextToken();
						zone.name = parser.getText();
						JsonToken valueToken = parser.nextToken();
						if (valueToken == JsonToken.VALUE_NUMBER_INT || valueToken == JsonToken.VALUE_NUMBER_FLOAT) {
							zone.points = parser.getDoubleValue();
						} else if (valueToken == JsonToken.VALUE_STRING) {
							// Text that is not a number gives 0.0 points.
							zone.points = NumberFormatter.parseDoubleOrDefault(parser.getText(), 0.0);
						}
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							// skips the rest of the zone
						}
						target.items.add(zone);
					}
				} else {
					skipValue(parser, token);
				}
			}
			targets.add(target);
		}
		return targets;
	}

	/**
	 * Opens the file and reads the summary from the match_def.json entry of the zip archive it
	 * holds.
	 */
	public static Listing readZippedMatchSummary(File file) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readZippedMatchSummaryStream(in);
		} finally {
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * Scalars need nothing skipped, since the parser already sits on the value. For an object or
	 * array, skipChildren moves to the matching end token, so the caller's next nextToken lands on
	 * the following field name.
	 */
	public static void skipValue(JsonParser parser, JsonToken token) throws IOException {
		if (token == JsonToken.START_ARRAY || token == JsonToken.START_OBJECT) {
			parser.skipChildren();
		}
	}

	/**
	 * Scans entries until it finds match_def.json and parses that entry directly from the zip
	 * stream. Returns null when the archive has no such entry.
	 */
	public static Listing readZippedMatchSummaryStream(InputStream in) throws IOException {
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(in);
			ZipEntry entry;
			do {
				entry = zip.getNextEntry();
				if (entry == null) {
					return null;
				}
			} while (!"match_def.json".equals(entry.getName()));
			return readMatchSummaryStream(zip);
		} finally {
			IoUtils.closeAll(zip, in);
		}
	}

	/** Cuts the target hits down to the stage's number of targets. */
	public static void trimTargetHits(Stage stage, StageResult result) {
		// Only longer arrays are cut: 8 values on a stage with 6 targets keep the first 6, while a
		// shorter array is left as it is.
		if (result.packedShots != null) {
			int size = stage.targets.size();
			long[] hits = result.packedShots;
			if (size < hits.length) {
				result.packedShots = new long[stage.targets.size()];
				System.arraycopy(hits, 0, result.packedShots, 0, Math.min(hits.length, stage.targets.size()));
			}
		}
	}

	/**
	 * Loads the match definition from file into match. A missing file leaves match unchanged.
	 */
	public static void readMatchFile(File file, Match match) throws IOException, FileNotFoundException {
		if (file.exists()) {
			JsonFactory factory = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
			JsonParser parser = null;
			try {
				parser = factory.createParser(file);
				readMatch(match, parser, factory);
			} finally {
				IoUtils.closeQuietly(parser);
			}
		}
	}

	/**
	 * Always writes the field, as an empty array when values is null, in the set's iteration
	 * order.
	 */
	public static void writeStringArray(JsonGenerator gen, String name, LinkedHashSet<String> values) throws IOException {
		gen.writeArrayFieldStart(name);
		if (values != null) {
			Iterator<String> iterator = values.iterator();
			while (iterator.hasNext()) {
				gen.writeString(iterator.next());
			}
		}
		gen.writeEndArray();
	}

	public static void readMatchStream(InputStream in, Match match) throws IOException {
		JsonFactory factory = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
		JsonParser parser = null;
		try {
			parser = factory.createParser(in);
			// With AUTO_CLOSE_SOURCE off, closing the parser leaves in open; readCompressedMatch
			// closes its inflater itself.
			parser.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
			readMatch(match, parser, factory);
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Writes {"categories":[{name, checked}]} to a .temporary file, then renames it to
	 * prefixCategoryHistory.json in dir. Returns true only when the rename succeeds; any exception
	 * returns false.
	 */
	public static boolean saveCategoryHistory(String dir, String prefix, ArrayList<Category> items) {
		String path = dir + "/" + prefix + "CategoryHistory.json";
		String tempPath = dir + "/" + prefix + "CategoryHistory.json.temporary";
		boolean saved = false;
		try {
			File file = new File(tempPath);
			// A leftover temporary file from an earlier attempt is removed first.
			file.delete();
			JsonGenerator gen = new JsonFactory().createGenerator(file, JsonEncoding.UTF8);
			gen.writeStartObject();
			gen.writeArrayFieldStart("categories");
			for (int i = 0; i < items.size(); i++) {
				NamedItem item = items.get(i);
				gen.writeStartObject();
				gen.writeStringField("name", item.name);
				gen.writeBooleanField("checked", item.flagged);
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeEndObject();
			// The generator is closed before the rename so the file is complete.
			gen.close();
			if (IoUtils.fileExists(tempPath)) {
				saved = file.renameTo(new File(path));
			}
		} catch (Exception e) {
			// reported through the return value
		}
		return saved;
	}

	/**
	 * Fills match from a definition object as written by writeMatchDefinition. It then attaches
	 * every stage and points shooters at the match's own power factor definitions. Penalties,
	 * bonuses, stages, documents and custom targets are appended to, while power factors and the
	 * category list are replaced.
	 */
	public static void readMatch(Match match, JsonParser parser, JsonFactory factory) throws IOException {
		// The type starts as Unknown, so a file without match_type does not keep a type from an
		// earlier load.
		match.type = Match.MatchType.Unknown;
		// Moves onto the root START_OBJECT.
		parser.nextToken();
		ArrayList<Stage> stages = match.getStages();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("match_date".equals(field)) {
				match.date = parser.getText();
			} else if ("match_creationdate".equals(field)) {
				match.creationDate = parser.getText();
			} else if ("match_modifieddate".equals(field)) {
				match.modifiedDate = parser.getText();
			} else if ("match_name".equals(field)) {
				match.name = parser.getText();
			} else if ("match_clubcode".equals(field)) {
				match.clubCode = parser.getText();
			} else if ("match_clubname".equals(field)) {
				match.clubName = parser.getText();
			} else if ("match_template".equals(field)) {
				match.template = parser.getBooleanValue();
			} else if ("match_library".equals(field)) {
				match.library = parser.getBooleanValue();
			} else if ("psid".equals(field)) {
				match.psid = parser.getText();
			} else if ("tags".equals(field)) {
				match.tags = parser.getText();
			} else if ("match_level".equals(field)) {
				try {
					// A match_level that is not the name of a Level constant becomes INV.
					match.level = Level.valueOf(parser.getText());
				} catch (Exception e) {
					match.level = Level.INV;
				}
			} else if ("match_id".equals(field)) {
				match.id = parser.getText();
			} else if ("match_reg_id".equals(field)) {
				match.regId = parser.getText();
			} else if ("match_type".equals(field)) {
				match.type = Match.MatchType.fromName(parser.getText());
			} else if ("match_subtype".equals(field)) {
				match.nameFormat = parser.getText();
			} else if ("match_usemaxstagetime".equals(field)) {
				match.maxStageTimeUse = parser.getBooleanValue();
			} else if ("match_maxstagetime".equals(field)) {
				match.maxStageTime = NumberFormatter.parseDoubleOrDefault(parser.getText(), 0.0);
			} else if ("match_pointsdownvalue".equals(field)) {
				// When the text is not a number, match_pointsdownvalue becomes 1.0 and
				// match_steelmisspdcount becomes 5. writeMatchDefinition leaves the latter out
				// when it is 5.
				match.idpaPointsDown = NumberFormatter.parseDoubleOrDefault(parser.getText(), 1.0);
			} else if ("match_steelmisspdcount".equals(field)) {
				match.scoreRounding = NumberFormatter.parseIntOrDefault(parser.getText(), 5);
			} else if ("match_maxteamresults".equals(field)) {
				match.teamSize = parser.getIntValue();
			} else if ("match_secure".equals(field)) {
				match.secure = parser.getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
			} else if ("match_matchpw".equals(field)) {
				match.matchPassword = parser.getText();
			} else if ("match_editpw".equals(field)) {
				match.editPassword = parser.getText();
			} else if ("match_penalties".equals(field)) {
				if (token != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						ScoringItem penalty = readPenalty(parser);
						match.penalties.add(penalty);
					}
				}
			} else if ("match_bonuses".equals(field)) {
				if (token != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						ScoringItem bonus = readBonus(parser);
						match.bonuses.add(bonus);
					}
				}
			} else if ("match_cats".equals(field)) {
				match.categories = readStringSet(parser, token);
			} else if ("match_cls".equals(field)) {
				match.classes = readStringSet(parser, token);
			} else if ("match_chkins".equals(field)) {
				match.checkins = readStringSet(parser, token);
			} else if ("match_checkin_colors".equals(field)) {
				match.checkinColors = readStringMap(parser);
			} else if ("match_ctgs".equals(field)) {
				// Cleared first, so this field replaces the categories rather than adding to them.
				match.categoryList.clear();
				// the categories are a JSON array stored in a string
				try {
					JsonParser categoriesParser = factory.createParser(parser.getText());
					if (categoriesParser.nextToken() == JsonToken.START_ARRAY) {
						while (categoriesParser.nextToken() != JsonToken.END_ARRAY) {
							String category = categoriesParser.getText();
							if (category != null) {
								match.categoryList.add(category);
							}
						}
					}
				} catch (JsonParseException e) {
					// malformed categories are ignored
				}
			} else if ("match_docs".equals(field)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Setting document = readDocument(parser);
					if (document != null) {
						match.documents.add(document);
					}
				}
			} else if ("hidden".equals(field)) {
				match.hidden = parser.getBooleanValue();
			} else if ("match_track_ro".equals(field)) {
				match.trackRo = parser.getText();
			} else if ("match_sign".equals(field)) {
				match.sign = parser.getBooleanValue();
			} else if ("match_share_on_approve".equals(field)) {
				// either a boolean (token ids 9 and 10) or a number
				int tokenId = parser.currentTokenId();
				// true gives 1 and false gives 0, while a number such as 3 is kept.
				// writeMatchDefinition writes 1 back as true and leaves 0 out.
				if (tokenId != 9 && tokenId != 10) {
					match.copies = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
				} else {
					match.copies = parser.getBooleanValue() ? 1 : 0;
				}
			} else if ("match_logenabled".equals(field)) {
				match.scoreLogEnabled = parser.getBooleanValue();
			} else if ("match_logtoken".equals(field)) {
				match.logToken = parser.getText();
			} else if ("match_options".equals(field)) {
				match.options.putAll(readStringMap(parser));
			} else if ("match_meta".equals(field)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					TimedPair pair = readMetadata(parser);
					if (pair.key != null && pair.value != null && pair.createdAt != null) {
						match.addMetadata(pair);
					}
				}
			} else if ("match_nots".equals(field)) {
				// A match_nots field replaces the list, even when its array is empty.
				match.notifications = new ArrayList<>();
				if (token != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						MatchNotification note = new MatchNotification();
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String key = parser.getCurrentName();
							JsonToken valueToken = parser.nextToken();
							if ("t".equals(key)) {
								note.value = parser.getText();
							} else if ("m".equals(key)) {
								note.label = parser.getText();
							} else {
								skipValue(parser, valueToken);
							}
						}
						match.notifications.add(note);
					}
				}
			} else if ("match_procs".equals(field)) {
				match.attributes = new LinkedHashMap<>();
				if (token != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Attribute procedural = new Attribute();
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String key = parser.getCurrentName();
							JsonToken valueToken = parser.nextToken();
							if ("name".equals(key)) {
								procedural.name = parser.getText();
							} else if ("uuid".equals(key)) {
								procedural.value = parser.getText();
							} else if ("warn".equals(key)) {
								procedural.flagged = parser.getBooleanValue();
							} else {
								skipValue(parser, valueToken);
							}
						}
						// Procedurals are keyed by uuid, so a repeated uuid keeps only the last
						// entry.
						match.attributes.put(procedural.value, procedural);
					}
				}
			} else if ("match_dqs".equals(field)) {
				match.errorNotes = readDqReasons(parser, token);
			} else if ("match_sdqs".equals(field)) {
				match.warnNotes = readDqReasons(parser, token);
			} else if ("match_dnfs".equals(field)) {
				match.scoreNotes = readDnfReasons(parser, token);
			} else if ("match_shooters".equals(field)) {
				if (token != JsonToken.END_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Shooter shooter = readShooter(parser, factory, match);
						// sortOrder is the number of shooters already in match.shooters, taken
						// before addShooter runs.
						shooter.sortOrder = match.shooters.size();
						match.addShooter(shooter);
					}
				}
			} else if ("match_stages".equals(field)) {
				readStages(stages, parser);
			} else if ("match_custom_targets".equals(field)) {
				match.customTargets.addAll(readTargets(parser));
			} else if ("match_divisionpfs".equals(field)) {
				match.scoreEntries.putAll(readDivisionPowerFactors(parser, token));
				// Every key of match_divisionpfs becomes a division, including keys with no power
				// factors.
				match.divisions.addAll(match.scoreEntries.keySet());
			} else if ("match_pfs".equals(field)) {
				match.powerFactors.clear();
				// Cleared first, so the file's power factors replace any already present.
				match.powerFactors.putAll(readPowerFactors(parser, token));
			} else if ("app_version".equals(field)) {
				match.appVersion = parser.getText();
			} else if ("os_version".equals(field)) {
				match.osVersion = parser.getText();
			} else if ("device_model".equals(field)) {
				match.deviceModel = parser.getText();
			} else {
				skipValue(parser, token);
			}
		}
		// Stages are attached only after the whole object is read, so attach sees every match
		// field whatever their order in the file.
		for (int i = 0; i < stages.size(); i++) {
			stages.get(i).attach(match);
		}
		// points the shooters at the match's own power factor definitions
		Match.MatchType type = match.type;
		// && binds tighter than ||, so USPSA_Pistol always qualifies and Time_Plus_Points
		// qualifies only with the upl tag.
		if (type == Match.MatchType.USPSA_Pistol || type == Match.MatchType.Time_Plus_Points && match.hasTag("upl")) {
			ArrayList<Shooter> shooters = match.shooters;
			for (int i = 0; i < shooters.size(); i++) {
				Shooter shooter = shooters.get(i);
				Division division = shooter.division;
				if (division != null) {
					// Lookup is by the division's key. A shooter whose key is not in
					// match.powerFactors keeps the division resolved while reading.
					Division matchDivision = match.powerFactors.get(division.key);
					if (matchDivision != null) {
						shooter.division = matchDivision;
					}
				}
			}
		}
	}

	/**
	 * Writes the colors as a flat object under match_checkin_colors, leaving the field out when
	 * there are none. readMatch reads it with readStringMap.
	 */
	public static void writeCheckinColors(JsonGenerator gen, HashMap<String, String> colors) throws IOException {
		if (colors != null && !colors.isEmpty()) {
			gen.writeObjectFieldStart("match_checkin_colors");
			for (Map.Entry<String, String> entry : colors.entrySet()) {
				gen.writeStringField(entry.getKey(), entry.getValue());
			}
			gen.writeEndObject();
		}
	}

	/**
	 * Loads scores from file into a match whose definition has already been read. A missing file
	 * leaves the match without scores.
	 */
	public static void readScoresFile(File file, Match match) throws IOException, FileNotFoundException {
		if (file.exists()) {
			JsonFactory factory = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
			JsonParser parser = null;
			try {
				parser = factory.createParser(file);
				readScores(match, parser);
			} finally {
				IoUtils.closeQuietly(parser);
			}
		}
	}

	/**
	 * Same temporary-file-then-rename scheme as saveCategoryHistory, with the list under classes
	 * in prefixClassHistory.json.
	 */
	public static boolean saveClassHistory(String dir, String prefix, ArrayList<Rank> items) {
		String path = dir + "/" + prefix + "ClassHistory.json";
		String tempPath = dir + "/" + prefix + "ClassHistory.json.temporary";
		boolean saved = false;
		try {
			File file = new File(tempPath);
			file.delete();
			JsonGenerator gen = new JsonFactory().createGenerator(file, JsonEncoding.UTF8);
			gen.writeStartObject();
			gen.writeArrayFieldStart("classes");
			for (int i = 0; i < items.size(); i++) {
				NamedItem item = items.get(i);
				gen.writeStartObject();
				gen.writeStringField("name", item.name);
				gen.writeBooleanField("checked", item.flagged);
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeEndObject();
			gen.close();
			if (IoUtils.fileExists(tempPath)) {
				saved = file.renameTo(new File(path));
			}
		} catch (Exception e) {
			// reported through the return value
		}
		return saved;
	}

	/**
	 * AUTO_CLOSE_SOURCE is off and the parser is not closed, so the caller closes in, as
	 * readCompressedMatch does.
	 */
	public static void readScoresStream(InputStream in, Match match) throws IOException {
		JsonParser parser = JsonFactory.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build().createParser(in);
		parser.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
		readScores(match, parser);
	}

	/**
	 * Writes reasons as objects with uuid and name, leaving the field out when the list is null or
	 * empty. readDqReasons reads them back.
	 */
	public static void writeDqReasons(JsonGenerator gen, String name, ArrayList<ErrorNote> reasons) throws IOException {
		if (reasons != null && !reasons.isEmpty()) {
			gen.writeArrayFieldStart(name);
			for (int i = 0; i < reasons.size(); i++) {
				ErrorNote reason = reasons.get(i);
				gen.writeStartObject();
				gen.writeStringField("uuid", reason.detail);
				gen.writeStringField("name", reason.name);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Reads a score file into match, which must already hold its stages and shooters. Current
	 * scorecards are stored on their stages first, and history is collected separately. Each
	 * scorecard is then checked against the shooters, trimmed and recalculated; its history, when
	 * present, is attached and recalculated too.
	 */
	public static void readScores(Match match, JsonParser parser) throws IOException {
		HashMap<String, HashMap<String, TreeSet<StageResult>>> history = new HashMap<>();
		// Moves onto the root START_OBJECT.
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			if (field == null) {
				break;
			}
			JsonToken token = parser.nextToken();
			if ("match_scores".equals(field)) {
				readStageScores(match, parser);
			} else if ("match_scores_history".equals(field)) {
				readScoreHistory(history, parser);
			} else {
				skipValue(parser, token);
			}
		}
		// The ipsc tag is read once and passed to every recalculation.
		boolean ipsc = match.hasTag("ipsc");
		for (int i = 0; i < match.getStages().size(); i++) {
			Stage stage = match.getStages().get(i);
			// History is looked up by stage key, so it reaches only stages whose key is set.
			HashMap<String, TreeSet<StageResult>> stageHistory = history.get(stage.key);
			Iterator<StageResult> iterator = stage.scorecards.values().iterator();
			while (iterator.hasNext()) {
				StageResult result = iterator.next();
				Shooter shooter = match.findShooter(result.name);
				// scores of unknown shooters are dropped
				if (shooter == null) {
					// Iterator.remove drops the scorecard during the walk without a
					// ConcurrentModificationException.
					iterator.remove();
					continue;
				}
				trimTargetHits(stage, result);
				result.recalculate(match, shooter, stage, ipsc);
				if (stageHistory != null) {
					TreeSet<StageResult> previous = stageHistory.get(result.name);
					if (previous != null) {
						// The history set itself is shared with the scorecard, not copied.
						result.sortedResults = previous;
						for (StageResult old : previous) {
							trimTargetHits(stage, old);
							// Older results are recalculated against the current match, shooter
							// and stage.
							old.recalculate(match, shooter, stage, ipsc);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the device list object that readSourceDevices reads. Optional fields are left out
	 * when null, and battery when it is -1. The generator is flushed but not closed.
	 */
	public static void writeSourceDevices(JsonGenerator gen, ArrayList<NetworkAddress> devices) throws IOException {
		gen.writeStartObject();
		gen.writeArrayFieldStart("source_devices");
		for (NetworkAddress device : devices) {
			gen.writeStartObject();
			gen.writeStringField("ssid", device.serial);
			gen.writeStringField("name", device.name);
			gen.writeStringField("addr", device.address);
			gen.writeNumberField("port", device.port);
			if (device.group != null) {
				gen.writeStringField("uuid", device.group);
			}
			if (device.description != null) {
				gen.writeStringField("match_id", device.description);
			}
			if (device.owner != null) {
				gen.writeStringField("match_name", device.owner);
			}
			if (device.location != null) {
				gen.writeStringField("modified", device.location);
			}
			if (device.priority != -1) {
				gen.writeNumberField("battery", device.priority);
			}
			gen.writeBooleanField("pulled", device.deleted);
			gen.writeBooleanField("checked", device.active);
			if (device.remark != null) {
				gen.writeStringField("lastError", device.remark);
			}
			gen.writeEndObject();
		}
		gen.writeEndArray();
		gen.writeEndObject();
		gen.flush();
	}

	/**
	 * Adds the remote match documents and stage images to the match and returns
	 * the files to download, by file name.
	 */
	public static LinkedHashMap<String, String> mergeRemoteDocuments(Match match, Map<String, Object> remote) {
		LinkedHashMap<String, String> downloads = new LinkedHashMap<>();
		// remote holds a stages list and a documents list of maps. When either is missing, nothing
		// changes and the result is empty.
		List stageInfos = (List) JsonMaps.getValue(remote, "stages");
		List documents = (List) JsonMaps.getValue(remote, "documents");
		// Read once before any stage is added, so stages are created for the whole remote list
		// only when the match started with none.
		boolean noStages = match.getStages().isEmpty();
		// Existing documents are indexed by title, so a remote document with a known name updates
		// that document instead of adding a copy.
		LinkedHashMap<String, Setting> documentsByName = new LinkedHashMap<>();
		for (Setting document : match.documents) {
			documentsByName.put(document.title, document);
		}
		if (stageInfos != null && documents != null) {
			for (Map document : (List<Map>) documents) {
				// A document counts as match-level when its match_stages_id names a stage entry
				// whose stageName is Match.
				if (JsonMaps.anyMatch(stageInfos, JsonMaps.keyValueFilter("id", (String) JsonMaps.getValue(document, "match_stages_id"))
						.and(JsonMaps.keyValueFilter("stageName", "Match")))) {
					String name = (String) JsonMaps.getValue(document, "documentName");
					String path = (String) JsonMaps.getValue(document, "path");
					if (path != null) {
						// The file name is the last path segment; for example docs/abc/rules.pdf
						// gives rules.pdf. downloads is keyed by that name, so two paths ending in
						// the same name keep only the later one.
						String fileName = path.substring(path.lastIndexOf('/') + 1);
						Setting existing = documentsByName.get(name);
						if (existing == null) {
							Setting added = new Setting();
							added.title = name;
							added.key = path;
							added.comment = Setting.DEFAULT_TYPE;
							added.override = fileName;
							documentsByName.put(name, added);
							downloads.put(fileName, path);
							match.documents.add(added);
							continue;
						}
						// A known document is queued for download only when its path has changed.
						if (!path.equals(existing.key)) {
							existing.key = path;
							downloads.put(fileName, path);
						}
					}
				}
			}
			LinkedHashSet<String> usedImages = new LinkedHashSet<>();
			for (Map stageInfo : (List<Map>) stageInfos) {
				String stageName = (String) JsonMaps.getValue(stageInfo, "stageName");
				// The match-level entry is skipped here, compared without regard to case.
				if (stageName != null && !"match".equalsIgnoreCase(stageName)) {
					String id = (String) JsonMaps.getValue(stageInfo, "id");
					String uuid = (String) JsonMaps.getValue(stageInfo, "stageUuid");
					String description = (String) JsonMaps.getValue(stageInfo, "stageDescription");
					Stage stage;
					if (noStages) {
						if (StringUtils.isBlank(uuid)) {
							uuid = StringUtils.newUuid();
						}
						// A stage name that contains a classifier code takes that classifier's
						// stage, given the remote uuid.
						stage = findClassifierStage(match, stageName);
						if (stage != null) {
							stage.key = uuid;
						} else {
							stage = new Stage();
							stage.key = uuid;
							stage.scoreType = match.type.defaultScoreType;
							stage.number = match.getStages().size() + 1;
							stage.name = stageName;
							stage.roundCount = 1;
							stage.resultsKey = description;
							Match.MatchType type = match.type;
							// For these three types, the description text is also parsed into the
							// new stage.
							if (type == Match.MatchType.USPSA_Pistol || type == Match.MatchType.ICORE
									|| type == Match.MatchType.IDPA) {
								StageScoreParser.parseStage(match, stage, description);
							}
						}
						match.getStages().add(stage);
					} else {
						// With existing stages, the stage is looked up by name further down, and
						// only when a document path is present.
						stage = null;
					}
					List stageDocuments = JsonMaps.filterList(documents, JsonMaps.keyValueFilter("match_stages_id", id));
					// When a stage has several documents, those passing stageDocumentFilter are
					// preferred, and among them those passing diagramOrBriefFilter. Each step
					// falls back to the wider list when it matches nothing.
					if (stageDocuments.size() > 1) {
						List images = JsonMaps.filterList(stageDocuments, JsonMaps.stageDocumentFilter);
						if (images.size() > 0) {
							stageDocuments = JsonMaps.filterList(images, JsonMaps.diagramOrBriefFilter);
							if (stageDocuments.size() <= 0) {
								stageDocuments = images;
							}
						}
					}
					// Only the first remaining document is used. getOrNull gives null when there
					// is none, and a stage without a document path gets no image.
					String path = (String) JsonMaps.getValue((Map) JsonMaps.getOrNull(stageDocuments, 0), "path");
					if (path != null) {
						int lastIndexOf = path.lastIndexOf('/');
						if (lastIndexOf > -1) {
							String fileName = path.substring(lastIndexOf + 1);
							try {
								// URL-decoding turns, for example, Stage%201.pdf into Stage 1.pdf
								// before Match.toFileName turns it into the local image name.
								fileName = URLDecoder.decode(fileName, "utf-8");
							} catch (UnsupportedEncodingException e) {
								// utf-8 is always supported
							}
							String imageName = Match.toFileName(fileName);
							if (stage == null) {
								stage = match.findStageByName(stageName);
							}
							// For a match that started with no stages, a stage whose image an
							// earlier remote stage already used is not reused; a new stage is made
							// for this entry instead.
							if (stage != null && usedImages.contains(stage.pdfPath) && noStages) {
								stage = null;
							}
							// A stage that cannot be found by name is created and appended,
							// numbered after the last one.
							if (stage == null) {
								stage = new Stage();
								stage.number = match.getStages().size() + 1;
								stage.name = stageName;
								stage.key = uuid;
								stage.scoreType = match.type.defaultScoreType;
								match.getStages().add(stage);
							}
							stage.pdfPath = imageName;
							// An existing briefing is kept; the description only fills a blank
							// one.
							if (StringUtils.isBlank(stage.resultsKey) && !StringUtils.isBlank(description)) {
								stage.resultsKey = description;
							}
							usedImages.add(imageName);
							// downloads maps the local image name to the remote path.
							downloads.put(imageName, path);
						}
					}
				}
			}
		}
		return downloads;
	}

	/**
	 * Overwrites the device list file at path. Its parent directory is created first when missing.
	 */
	public static void saveSourceDevices(String path, ArrayList<NetworkAddress> devices) throws IOException {
		JsonGenerator gen = null;
		try {
			File file = new File(path);
			// mkdir creates only the last directory level and does nothing when the directory
			// already exists.
			file.getParentFile().mkdir();
			file.delete();
			gen = new JsonFactory().createGenerator(file, JsonEncoding.UTF8);
			writeSourceDevices(gen, devices);
		} finally {
			IoUtils.closeQuietly(gen);
		}
	}

	/**
	 * null, and any text other than true in any case, gives false.
	 */
	public static boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value);
	}

	/**
	 * Same scheme as saveCategoryHistory, with the list under divisions in
	 * prefixDivisionHistory.json.
	 */
	public static boolean saveDivisionHistory(String dir, String prefix, ArrayList<Zone> items) {
		String path = dir + "/" + prefix + "DivisionHistory.json";
		String tempPath = dir + "/" + prefix + "DivisionHistory.json.temporary";
		boolean saved = false;
		try {
			File file = new File(tempPath);
			file.delete();
			JsonGenerator gen = new JsonFactory().createGenerator(file, JsonEncoding.UTF8);
			gen.writeStartObject();
			gen.writeArrayFieldStart("divisions");
			for (int i = 0; i < items.size(); i++) {
				NamedItem item = items.get(i);
				gen.writeStartObject();
				gen.writeStringField("name", item.name);
				gen.writeBooleanField("checked", item.flagged);
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeEndObject();
			gen.close();
			if (IoUtils.fileExists(tempPath)) {
				saved = file.renameTo(new File(path));
			}
		} catch (Exception e) {
			// reported through the return value
		}
		return saved;
	}

	/**
	 * Accumulates digits most significant first, without regard to case: "012C" steps through 0, 1
	 * and 18, and ends at 300.
	 */
	public static int parseHex(String hex) {
		String upper = hex.toUpperCase(Locale.ENGLISH);
		int value = 0;
		for (int i = 0; i < upper.length(); i++) {
			value = value * 16 + "0123456789ABCDEF".indexOf(upper.charAt(i));
		}
		return value;
	}

	/**
	 * Left out when null or empty. readDoubleArray returns null for an empty array, so both cases
	 * read back as null.
	 */
	public static void writeDoubleArray(JsonGenerator gen, String name, double[] values) throws IOException {
		if (values != null && values.length > 0) {
			gen.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; i++) {
				gen.writeNumber(values[i]);
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Reads {"bonuses":[...],"penalties":[...]} from the start of input, appending to the given
	 * lists in either field order. A null field name ends reading.
	 */
	public static void readScoringItemHistory(ArrayList<ScoringItem> bonuses, ArrayList<ScoringItem> penalties, JsonParser parser) throws IOException {
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			if (field == null) {
				return;
			}
			JsonToken token = parser.nextToken();
			if ("bonuses".equals(field)) {
				readScoringItems(parser, bonuses);
			} else if ("penalties".equals(field)) {
				readScoringItems(parser, penalties);
			} else {
				skipValue(parser, token);
			}
		}
	}

	/**
	 * Writes each row as a nested array, for example {{1,2},{3}} as [[1,2],[3]], which
	 * readIntArrays reads back. The field is left out when there are no rows.
	 */
	public static void writeIntMatrix(JsonGenerator gen, String name, int[][] values) throws IOException {
		if (values != null && values.length > 0) {
			gen.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; i++) {
				gen.writeStartArray();
				int[] row = values[i];
				for (int j = 0; j < row.length; j++) {
					gen.writeNumber(row[j]);
				}
				gen.writeEndArray();
			}
			gen.writeEndArray();
		}
	}

	/** Reads the saved history, falling back to the given default JSON. */
	public static void loadScoringItemHistory(ArrayList<ScoringItem> bonuses, ArrayList<ScoringItem> penalties, String dir,
			String prefix, String defaults) {
		String path = dir + "/" + prefix + "History.json";
		try {
			JsonFactory factory = new JsonFactory();
			// The saved file is used when dir is set and the file exists; otherwise only the
			// defaults are read.
			if (dir != null && new File(path).exists()) {
				JsonParser fileParser = factory.createParser(new File(path));
				try {
					readScoringItemHistory(bonuses, penalties, fileParser);
				} finally {
					IoUtils.closeQuietly(fileParser);
				}
				// If the file yields no penalties, the defaults are parsed as well and appended to
				// both lists. Bonuses from the file therefore sit alongside those from the
				// defaults.
				if (penalties.isEmpty()) {
					readScoringItemHistory(bonuses, penalties, factory.createParser(defaults));
				}
			} else {
				readScoringItemHistory(bonuses, penalties, factory.createParser(defaults));
			}
		} catch (Exception e) {
			// leaves whatever could be read
		}
	}

	/**
	 * Left out when null or empty, so readStageResult keeps its default for the field.
	 */
	public static void writeIntArray(JsonGenerator gen, String name, int[] values) throws IOException {
		if (values != null && values.length > 0) {
			gen.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; i++) {
				gen.writeNumber(values[i]);
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Reads shooterHistory.json from dir into history, keyed by last name then first name. Smith
	 * and Ann give SmithAnn, and a missing name adds the text null. A later entry with the same
	 * key replaces the earlier one, and a missing file leaves history unchanged.
	 */
	public static void loadShooterHistory(Match match, Map<String, Competitor> history, String dir) throws IOException {
		File file = new File(dir, "shooterHistory.json");
		if (!file.exists()) {
			return;
		}
		JsonParser parser = null;
		try {
			parser = new JsonFactory().createParser(file);
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				if (field == null) {
					// A null field name at the top level is treated as a corrupt file.
					throw new IOException("Invalid state when parsing shooter history");
				}
				JsonToken token = parser.nextToken();
				if ("match_shooter_history".equals(field)) {
					if (token != JsonToken.END_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							Competitor item = new Competitor();
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String key = parser.getCurrentName();
								if (key == null) {
									break;
								}
								JsonToken valueToken = parser.nextToken();
								if ("sh_grd".equals(key) || "shooter_grade".equals(key)) {
									// The older single-value fields are stored under the
									// USPSA_Pistol type key, while the sh_*2 arrays hold values
									// for every type.
									item.classifications = new HashMap<>();
									item.classifications.put(Match.MatchType.USPSA_Pistol.key, parser.getText());
								} else if ("sh_grd2".equals(key)) {
									item.classifications = readKeyValueArray(parser);
								} else if ("sh_id".equals(key) || "shooter_id".equals(key)) {
									item.memberIds = new HashMap<>();
									item.memberIds.put(Match.MatchType.USPSA_Pistol.key, parser.getText());
								} else if ("sh_id2".equals(key)) {
									item.memberIds = readKeyValueArray(parser);
								} else if ("sh_dvp".equals(key) || "shooter_divisionpistol".equals(key)) {
									item.divisions = new HashMap<>();
									item.divisions.put(Match.MatchType.USPSA_Pistol.key, parser.getText());
								} else if ("sh_dv2".equals(key)) {
									item.divisions = readKeyValueArray(parser);
								} else if ("sh_pf".equals(key) || "shooter_powerfactor".equals(key)) {
									// The division is looked up by name in the match;
									// writeShooterHistory writes that name upper-cased.
									item.division = match.findDivision(parser.getText());
								} else if ("sh_ctgs".equals(key)) {
									item.categories = ArrayUtils.splitEscapedList(parser.getText());
								} else if ("sh_ln".equals(key) || "shooter_lastname".equals(key)) {
									item.lastName = parser.getText();
								} else if ("sh_al".equals(key)) {
									item.alias = parser.getText();
								} else if ("sh_eml".equals(key) || "shooter_email".equals(key)) {
									item.email = parser.getText();
								} else if ("sh_fn".equals(key) || "shooter_firstname".equals(key)) {
									item.firstName = parser.getText();
								} else if ("sh_cc".equals(key)) {
									item.country = parser.getText();
								} else if ("sh_st".equals(key)) {
									item.state = parser.getText();
								} else if ("sh_meta".equals(key)) {
									if (valueToken != JsonToken.END_ARRAY) {
										while (parser.nextToken() != JsonToken.END_ARRAY) {
											TimedPair pair = readMetadata(parser);
											// Unlike shooter metadata, entries here need only a
											// key and a value.
											if (pair.key != null && pair.value != null) {
												item.addMetadata(pair);
											}
										}
									}
								} else {
									skipValue(parser, valueToken);
								}
							}
							history.put(item.lastName + item.firstName, item);
						}
					}
				} else {
					skipValue(parser, token);
				}
			}
		} finally {
			IoUtils.closeQuietly(parser);
		}
	}

	/**
	 * Written in the TreeSet's ascending order, and left out when null or empty.
	 */
	public static void writeIntSet(JsonGenerator gen, String name, TreeSet<Integer> values) throws IOException {
		if (values != null && !values.isEmpty()) {
			gen.writeArrayFieldStart(name);
			for (Integer value : values) {
				gen.writeNumber(value);
			}
			gen.writeEndArray();
		}
	}

	/** Reads the saved categories, falling back to the given default JSON. */
	public static ArrayList<Category> loadCategoryHistory(String dir, String prefix, String defaults) {
		String path = dir + "/" + prefix + "CategoryHistory.json";
		ArrayList<Category> items = new ArrayList<>();
		JsonParser parser = null;
		try {
			JsonFactory factory = new JsonFactory();
			// With a null dir, the defaults are parsed directly.
			if (dir != null && new File(path).exists()) {
				parser = factory.createParser(new File(path));
			} else {
				parser = factory.createParser(defaults);
			}
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				if (field == null) {
					// This early return also skips the fallback to defaults below.
					return items;
				}
				JsonToken token = parser.nextToken();
				if ("categories".equals(field)) {
					if (token != JsonToken.END_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							Category item = new Category();
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String key = parser.getCurrentName();
								JsonToken valueToken = parser.nextToken();
								if ("name".equals(key)) {
									item.name = parser.getText();
								} else if ("checked".equals(key)) {
									item.flagged = parser.getBooleanValue();
								} else {
									skipValue(parser, valueToken);
								}
							}
							items.add(item);
						}
					}
				} else {
					skipValue(parser, token);
				}
			}
		} catch (Exception e) {
			// falls back to the defaults below
		} finally {
			IoUtils.closeQuietly(parser);
		}
		// A failed or empty read from a saved file retries once with the defaults. The recursive
		// call passes a null dir, so it cannot recurse again.
		if (dir != null && items.isEmpty() && defaults != null) {
			return loadCategoryHistory(null, null, defaults);
		}
		return items;
	}

	/**
	 * Each entry becomes a one-key object in the HashMap's iteration order. The field is left out
	 * when the map is null or empty.
	 */
	public static void writeStringMapArray(JsonGenerator gen, String name, HashMap<String, String> map) throws IOException {
		if (map != null && !map.isEmpty()) {
			gen.writeArrayFieldStart(name);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				gen.writeStartObject();
				gen.writeStringField(entry.getKey(), entry.getValue());
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}

	/** Reads the saved classes, falling back to the given default JSON. */
	public static ArrayList<Rank> loadClassHistory(String dir, String prefix, String defaults) {
		String path = dir + "/" + prefix + "ClassHistory.json";
		ArrayList<Rank> items = new ArrayList<>();
		JsonParser parser = null;
		try {
			JsonFactory factory = new JsonFactory();
			if (dir != null && new File(path).exists()) {
				parser = factory.createParser(new File(path));
			} else {
				parser = factory.createParser(defaults);
			}
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				if (field == null) {
					return items;
				}
				JsonToken token = parser.nextToken();
				if ("classes".equals(field)) {
					if (token != JsonToken.END_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							Rank item = new Rank();
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String key = parser.getCurrentName();
								JsonToken valueToken = parser.nextToken();
								if ("name".equals(key)) {
									item.name = parser.getText();
								} else if ("checked".equals(key)) {
									item.flagged = parser.getBooleanValue();
								} else {
									skipValue(parser, valueToken);
								}
							}
							items.add(item);
						}
					}
				} else {
					skipValue(parser, token);
				}
			}
		} catch (Exception e) {
			// falls back to the defaults below
		} finally {
			IoUtils.closeQuietly(parser);
		}
		// Same single retry with the defaults as in loadCategoryHistory.
		if (dir != null && items.isEmpty() && defaults != null) {
			return loadClassHistory(null, null, defaults);
		}
		return items;
	}

	/**
	 * Writes the match definition object that readMatch reads. Shooters are written before
	 * match_pfs, which is why readMatch re-points shooter divisions after the whole object is
	 * read. The generator is flushed but not closed, so out stays open. Writing also adds an empty
	 * power factor set to match.scoreEntries for each listed division that has none.
	 */
	public static void writeMatchDefinition(Match match, String appVersion, String osVersion, String deviceModel,
			OutputStream out) throws IOException {
		JsonFactory factory = new JsonFactory();
		JsonGenerator gen = factory.createGenerator(out, JsonEncoding.UTF8);
		gen.writeStartObject();
		// device_arch is always the constant android, and readMatch skips it.
		gen.writeStringField("device_arch", "android");
		gen.writeStringField("device_model", deviceModel);
		gen.writeStringField("app_version", appVersion);
		gen.writeStringField("os_version", osVersion);
		gen.writeStringField("match_id", match.id);
		gen.writeStringField("match_name", match.name);
		gen.writeStringField("match_type", match.type.key);
		gen.writeStringField("match_subtype", match.nameFormat);
		if (!StringUtils.isBlank(match.regId)) {
			gen.writeStringField("match_reg_id", match.regId);
		}
		if (match.template) {
			gen.writeBooleanField("match_template", true);
		}
		if (match.library) {
			gen.writeBooleanField("match_library", true);
		}
		// match_usemaxstagetime is always written, but match_maxstagetime only when the limit is
		// in use.
		gen.writeBooleanField("match_usemaxstagetime", match.maxStageTimeUse);
		if (match.maxStageTimeUse) {
			gen.writeNumberField("match_maxstagetime", match.maxStageTime);
		}
		if (match.sign) {
			gen.writeBooleanField("match_sign", true);
		}
		int shareOnApprove = match.copies;
		// 1 is written as true and larger values as numbers; 0 writes nothing.
		if (shareOnApprove == 1) {
			gen.writeBooleanField("match_share_on_approve", true);
		} else if (shareOnApprove > 1) {
			gen.writeNumberField("match_share_on_approve", shareOnApprove);
		}
		if (match.hidden) {
			gen.writeBooleanField("hidden", true);
		}
		if (!StringUtils.isBlank(match.trackRo)) {
			gen.writeStringField("match_track_ro", match.trackRo);
		}
		// The log token is written only when logging is enabled.
		if (match.scoreLogEnabled) {
			gen.writeBooleanField("match_logenabled", true);
			gen.writeStringField("match_logtoken", match.logToken);
		}
		if (!match.options.isEmpty()) {
			gen.writeObjectFieldStart("match_options");
			for (Map.Entry<String, String> option : match.options.entrySet()) {
				gen.writeStringField(option.getKey(), option.getValue());
			}
			gen.writeEndObject();
		}
		if (match.timedPairs != null && !match.timedPairs.isEmpty()) {
			gen.writeArrayFieldStart("match_meta");
			for (TimedPair pair : match.timedPairs.values()) {
				gen.writeStartObject();
				gen.writeStringField("k", pair.key);
				gen.writeStringField("v", pair.value);
				gen.writeStringField("t", pair.createdAt);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		if (match.documents != null && !match.documents.isEmpty()) {
			gen.writeArrayFieldStart("match_docs");
			for (Setting document : match.documents) {
				gen.writeStartObject();
				gen.writeStringField("url", document.key);
				if (!StringUtils.isBlank(document.title)) {
					gen.writeStringField("name", document.title);
				}
				if (!StringUtils.isBlank(document.override)) {
					gen.writeStringField("file", document.override);
				}
				if (!StringUtils.isBlank(document.comment)) {
					gen.writeStringField("type", document.comment);
				}
				if (!StringUtils.isBlank(document.note)) {
					gen.writeStringField("chksum", document.note);
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		gen.writeNumberField("match_pointsdownvalue", match.idpaPointsDown);
		Integer steelMissPdCount = match.scoreRounding;
		// The value 5 is left out. readMatch parses this field with 5 as the default for text that
		// is not a number.
		if (steelMissPdCount != null && steelMissPdCount.intValue() != 5) {
			gen.writeNumberField("match_steelmisspdcount", match.scoreRounding);
		}
		Integer maxTeamResults = match.teamSize;
		if (maxTeamResults != null) {
			gen.writeNumberField("match_maxteamresults", maxTeamResults);
		}
		Boolean secure = match.secure;
		if (secure != null) {
			gen.writeBooleanField("match_secure", secure);
		}
		if (match.matchPassword != null) {
			gen.writeStringField("match_matchpw", match.matchPassword);
		}
		if (!StringUtils.isBlank(match.editPassword)) {
			gen.writeStringField("match_editpw", match.editPassword);
		}
		if (match.clubCode != null) {
			gen.writeStringField("match_clubcode", match.clubCode);
		}
		if (match.clubName != null) {
			gen.writeStringField("match_clubname", match.clubName);
		}
		if (match.psid != null) {
			gen.writeStringField("psid", match.psid);
		}
		if (match.tags != null) {
			gen.writeStringField("tags", match.tags);
		}
		if (match.level != null) {
			gen.writeStringField("match_level", match.level.name());
		}
		if (match.date != null) {
			gen.writeStringField("match_date", match.date);
		}
		if (match.creationDate != null) {
			gen.writeStringField("match_creationdate", match.creationDate);
		}
		if (match.modifiedDate != null) {
			gen.writeStringField("match_modifieddate", match.modifiedDate);
		}
		// The penalty and bonus arrays are always written, empty when there are none. pen_del and
		// bon_del appear only for unflagged items.
		gen.writeArrayFieldStart("match_penalties");
		if (match.penalties != null) {
			for (int i = 0; i < match.penalties.size(); i++) {
				ScoringItem penalty = match.penalties.get(i);
				gen.writeStartObject();
				gen.writeStringField("pen_name", penalty.name);
				gen.writeNumberField("pen_val", penalty.points);
				gen.writeBooleanField("pen_bin", penalty.binary);
				if (penalty.modified != null) {
					gen.writeStringField("pen_mod", penalty.modified);
				}
				if (penalty.uuid != null) {
					gen.writeStringField("pen_uuid", penalty.uuid);
				}
				if (!penalty.flagged) {
					gen.writeBooleanField("pen_del", true);
				}
				if (penalty.warning) {
					gen.writeBooleanField("pen_warn", true);
				}
				gen.writeEndObject();
			}
		}
		gen.writeEndArray();
		gen.writeArrayFieldStart("match_bonuses");
		if (match.bonuses != null) {
			for (int i = 0; i < match.bonuses.size(); i++) {
				ScoringItem bonus = match.bonuses.get(i);
				gen.writeStartObject();
				gen.writeStringField("bon_name", bonus.name);
				gen.writeNumberField("bon_val", bonus.points);
				gen.writeBooleanField("bon_bin", bonus.binary);
				if (bonus.modified != null) {
					gen.writeStringField("bon_mod", bonus.modified);
				}
				if (bonus.uuid != null) {
					gen.writeStringField("bon_uuid", bonus.uuid);
				}
				if (!bonus.flagged) {
					gen.writeBooleanField("bon_del", true);
				}
				if (bonus.warning) {
					gen.writeBooleanField("bon_warn", true);
				}
				gen.writeEndObject();
			}
		}
		gen.writeEndArray();
		writeStringArray(gen, "match_cats", match.categories);
		writeStringArray(gen, "match_cls", match.classes);
		try {
			// the categories are stored as a JSON array inside a string field
			StringWriter writer = new StringWriter();
			JsonGenerator listGen = factory.createGenerator(writer);
			listGen.writeStartArray();
			if (match.categoryList != null) {
				for (String category : match.categoryList) {
					listGen.writeString(category);
				}
			}
			listGen.writeEndArray();
			listGen.flush();
			listGen.close();
			// The string holds JSON such as ["Lady","Junior"], which readMatch parses with a
			// second parser.
			gen.writeStringField("match_ctgs", writer.toString());
		} catch (JsonGenerationException e) {
			// the categories are left out
		}
		writeStringArray(gen, "match_chkins", match.checkins);
		writeCheckinColors(gen, match.checkinColors);
		if (match.notifications != null && !match.notifications.isEmpty()) {
			gen.writeArrayFieldStart("match_nots");
			for (MatchNotification note : match.notifications) {
				gen.writeStartObject();
				gen.writeStringField("t", note.value);
				gen.writeStringField("m", note.label);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		if (match.attributes != null && !match.attributes.isEmpty()) {
			gen.writeArrayFieldStart("match_procs");
			for (Attribute procedural : match.attributes.values()) {
				gen.writeStartObject();
				gen.writeStringField("uuid", procedural.value);
				gen.writeStringField("name", procedural.name);
				if (procedural.flagged) {
					gen.writeBooleanField("warn", true);
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		writeDqReasons(gen, "match_dqs", match.errorNotes);
		writeDqReasons(gen, "match_sdqs", match.warnNotes);
		if (match.scoreNotes != null && !match.scoreNotes.isEmpty()) {
			gen.writeArrayFieldStart("match_dnfs");
			for (int i = 0; i < match.scoreNotes.size(); i++) {
				ScoreNote reason = match.scoreNotes.get(i);
				gen.writeStartObject();
				gen.writeStringField("uuid", reason.note);
				gen.writeStringField("name", reason.name);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		gen.writeArrayFieldStart("match_stages");
		if (match.getStages() != null) {
			for (int i = 0; i < match.getStages().size(); i++) {
				gen.writeStartObject();
				Stage stage = match.getStages().get(i);
				gen.writeNumberField("stage_number", stage.number);
				gen.writeNumberField("stage_strings", stage.roundCount);
				// A stage needs a scoreType here, because its code is read without a null check.
				gen.writeStringField("stage_scoretype", stage.scoreType.code);
				gen.writeStringField("stage_modifieddate", stage.modifiedDate);
				gen.writeStringField("stage_name", stage.name);
				gen.writeNumberField("stage_poppers", stage.position);
				gen.writeBooleanField("stage_noshoots", stage.tieBreak);
				gen.writeNumberField("stage_numtargs", stage.shotCount);
				gen.writeStringField("stage_uuid", stage.key);
				gen.writeBooleanField("stage_classictargets", stage.scoringEnabled);
				gen.writeBooleanField("stage_classifier", stage.customNameEnabled);
				if (stage.customName != null) {
					gen.writeStringField("stage_classifiercode", stage.customName);
				} else {
					// A missing classifier code is written as an empty string.
					gen.writeStringField("stage_classifiercode", "");
				}
				gen.writeNumberField("stage_tppoints", stage.timePlusCap);
				if (stage.shotsLimit > 0) {
					gen.writeNumberField("stage_poppers_maxnpms", stage.shotsLimit);
				}
				// a single worst string is written as a boolean
				if (stage.multiplier > 1) {
					// 3 is written as 3, 1 as true, and 0 or less as false; readStage reads these
					// back as 3, 1 and 0.
					gen.writeNumberField("stage_removeworststring", stage.multiplier);
				} else {
					gen.writeBooleanField("stage_removeworststring", stage.multiplier == 1);
				}
				// The value 30.0 is left out.
				if (stage.fixedTime != 30.0) {
					gen.writeNumberField("stage_maxstringtime", stage.fixedTime);
				}
				if (stage.extraScore > 0.0) {
					gen.writeNumberField("stage_dqvalue", stage.extraScore);
				}
				if (stage.timeMode > 0) {
					gen.writeNumberField("stage_stagepointsmultiplier", stage.timeMode);
				}
				if (stage.rawMode > 0) {
					gen.writeNumberField("stage_squadrotation", stage.rawMode);
				}
				writeIntSet(gen, "stage_penaltiestohide", stage.excludedTargets);
				writeIntSet(gen, "stage_bonusestohide", stage.dnfTargets);
				if (!StringUtils.isBlank(stage.pdfPath)) {
					gen.writeStringField("stage_img", stage.pdfPath);
				}
				if (!StringUtils.isBlank(stage.pdfKey)) {
					gen.writeStringField("stage_img_mod", stage.pdfKey);
				}
				if (!StringUtils.isBlank(stage.resultsKey)) {
					gen.writeStringField("stage_briefing", stage.resultsKey);
				}
				if (stage.variant > 0) {
					gen.writeNumberField("stage_walkthrough", stage.variant);
				}
				// Stored inverted, as readStage expects.
				gen.writeBooleanField("stage_doesntrequiretime", !stage.countsTargets);
				if (stage.bonusTime > 0.0) {
					gen.writeNumberField("stage_prsnsval", stage.bonusTime);
				}
				if (stage.hidden) {
					gen.writeBooleanField("stage_deleted", true);
				}
				if (stage.flagged) {
					gen.writeBooleanField("stage_exclude", true);
				}
				writeTargets(gen, "stage_targets", stage.targets);
				writeTargets(gen, "stage_customtargets", stage.secondaryTargets);
				gen.writeEndObject();
			}
		}
		gen.writeEndArray();
		gen.writeArrayFieldStart("match_shooters");
		ArrayList<Shooter> shooters = match.shooters;
		if (shooters != null) {
			for (Shooter shooter : shooters) {
				writeShooter(shooter, gen, factory);
			}
		}
		gen.writeEndArray();
		writeTargets(gen, "match_custom_targets", match.customTargets);
		// The match's divisions are the keys of match_divisionpfs, each with its power factors.
		for (String division : match.divisions) match.scoreEntries.putIfAbsent(division, new TreeSet<ScoreEntry>(ScoreEntry.byScore));
		if (match.scoreEntries != null && !match.scoreEntries.isEmpty()) {
			gen.writeObjectFieldStart("match_divisionpfs");
			for (Map.Entry<String, TreeSet<ScoreEntry>> entry : match.scoreEntries.entrySet()) {
				gen.writeObjectFieldStart(entry.getKey());
				for (ScoreEntry powerFactor : entry.getValue()) {
					gen.writeNumberField(powerFactor.name, powerFactor.score);
				}
				gen.writeEndObject();
			}
			gen.writeEndObject();
		}
		if (match.powerFactors != null && !match.powerFactors.isEmpty()) {
			gen.writeArrayFieldStart("match_pfs");
			for (Division division : match.powerFactors.values()) {
				gen.writeStartObject();
				gen.writeStringField("name", division.name);
				gen.writeStringField("short", division.displayName);
				// A ScaledDivision writes its six doubles under the same keys. readPowerFactors
				// tells the two kinds apart only by whether the values parse as integers; whole
				// doubles such as 5.0 are written with a fraction, so they still read back as
				// scaled.
				if (division instanceof Division.ScaledDivision) {
					Division.ScaledDivision fractional = (Division.ScaledDivision) division;
					gen.writeNumberField("A", fractional.scaleFactor);
					gen.writeNumberField("B", fractional.pointScale);
					gen.writeNumberField("C", fractional.timeScale);
					gen.writeNumberField("D", fractional.penaltyScale);
					gen.writeNumberField("M", fractional.startScale);
					gen.writeNumberField("NS", fractional.endScale);
				} else {
					gen.writeNumberField("A", division.capacity);
					gen.writeNumberField("B", division.targetCount);
					gen.writeNumberField("C", division.stageCount);
					gen.writeNumberField("D", division.penaltyLimit);
					gen.writeNumberField("M", division.minRounds);
					gen.writeNumberField("NS", division.maxRounds);
				}
				// The aliases are joined into one escaped string under disabled, which
				// readPowerFactors passes to the Division constructor unchanged.
				gen.writeStringField("disabled", ArrayUtils.joinEscaped(division.aliases));
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
		gen.writeEndObject();
		gen.flush();
		out.flush();
	}

	/** Reads the saved divisions, falling back to the given default JSON. */
	public static ArrayList<Zone> loadDivisionHistory(String dir, String prefix, String defaults) {
		String path = dir + "/" + prefix + "DivisionHistory.json";
		ArrayList<Zone> items = new ArrayList<>();
		JsonParser parser = null;
		try {
			JsonFactory factory = new JsonFactory();
			if (dir != null && new File(path).exists()) {
				parser = factory.createParser(new File(path));
			} else {
				parser = factory.createParser(defaults);
			}
			parser.nextToken();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				if (field == null) {
					return items;
				}
				JsonToken token = parser.nextToken();
				if ("divisions".equals(field)) {
					if (token != JsonToken.END_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							boolean checked = false;
							String name = null;
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String key = parser.getCurrentName();
								JsonToken valueToken = parser.nextToken();
								if ("name".equals(key)) {
									name = parser.getText();
								} else if ("checked".equals(key)) {
									checked = parser.getBooleanValue();
								} else {
									skipValue(parser, valueToken);
								}
							}
							// Each entry becomes a Zone built from its name and checked flag;
							// missing fields give a null name and false.
							items.add(new Zone(name, checked));
						}
					}
				} else {
					skipValue(parser, token);
				}
			}
		} catch (Exception e) {
			// falls back to the defaults below
		} finally {
			IoUtils.closeQuietly(parser);
		}
		// Same single retry with the defaults as in loadCategoryHistory.
		if (dir != null && items.isEmpty() && defaults != null) {
			return loadDivisionHistory(null, null, defaults);
		}
		return items;
	}

	/**
	 * Writes match_scores as one object per stage, including stages with no scorecards.
	 * stage_number is written as a string, which readStageScores accepts through getValueAsInt.
	 */
	public static void writeScores(JsonGenerator gen, ArrayList<Stage> stages) throws IOException {
		gen.writeArrayFieldStart("match_scores");
		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			gen.writeStartObject();
			gen.writeStringField("stage_number", Integer.toString(stage.number));
			gen.writeStringField("stage_uuid", stage.key);
			gen.writeFieldName("stage_stagescores");
			gen.writeStartArray();
			for (StageResult result : stage.scorecards.values()) {
				writeStageScore(gen, result);
			}
			gen.writeEndArray();
			gen.writeEndObject();
		}
		gen.writeEndArray();
	}

	/** Reads the bundled classifier stages, keyed by classifier code. */
	public static LinkedHashMap<String, Stage> loadClassifierResource(String resource, Match match) {
		LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
		InputStream in = null;
		try {
			in = MatchJsonIo.class.getResourceAsStream("/" + resource);
			// The leading slash added above makes getResourceAsStream resolve the name from the
			// classpath root.
			JsonParser parser = new JsonFactory().createParser(in);
			parser.nextToken();
			if (parser.currentTokenId() != 4) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Numbering counts only the stages kept so far, since skipped stages are not
					// in the map.
					Stage stage = readStage(stages.size() + 1, parser);
					String code = stage.customName;
					if (StringUtils.isBlank(code)) {
						// Without a classifier code, the code is taken from the first group of
						// CLASSIFIER_PATTERN found in the stage name. A stage with neither is
						// dropped.
						Matcher matcher = Stage.CLASSIFIER_PATTERN.matcher(stage.name);
						if (matcher.find()) {
							code = matcher.group(1);
						}
					}
					if (!StringUtils.isBlank(code)) {
						// Each kept stage is attached to the match before it is returned.
						stage.attach(match);
						stages.put(code, stage);
					}
				}
			}
		} catch (IOException e) {
			// returns the stages read so far
		} finally {
			IoUtils.closeQuietly(in);
		}
		return stages;
	}

	/**
	 * Writes the definition through a temporary file in dir, creating dir first when missing, and
	 * renames it to fileName. Failure to create dir or to rename throws RuntimeException.
	 */
	public static void saveMatchDefinition(Match match, String appVersion, String osVersion, String deviceModel,
			String fileName, File dir) throws IOException {
		FileOutputStream out = null;
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				throw new RuntimeException("Failed to create dirs " + dir.getAbsolutePath());
			}
			File tempFile = File.createTempFile(fileName, ".temp", dir);
			out = new FileOutputStream(tempFile);
			writeMatchDefinition(match, appVersion, osVersion, deviceModel, out);
			File target = new File(dir, fileName);
			if (!tempFile.renameTo(target)) {
				throw new RuntimeException("Failed to rename " + tempFile.getAbsolutePath() + " to "
						+ target.getAbsolutePath());
			}
			tempFile.delete();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * Reads numbers with getDoubleValue, so ints are widened: [1,2.5] gives {1.0, 2.5}. An empty
	 * array gives null, not a zero-length array.
	 */
	public static double[] readDoubleArray(JsonParser parser) throws IOException {
		ArrayList<Double> list = new ArrayList<>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (parser.getText() != null) {
				list.add(Double.valueOf(parser.getDoubleValue()));
			}
		}
		if (list.size() == 0) {
			return null;
		}
		int size = list.size();
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			values[i] = list.get(i);
		}
		return values;
	}

	/**
	 * Writes penalties and bonuses with name, checked, value and binary, plus warning when set,
	 * through a temporary file renamed to prefixHistory.json. readScoringItemHistory reads the
	 * file back. Returns false on any failure.
	 */
	public static boolean saveScoringItemHistory(String dir, String prefix, ArrayList<ScoringItem> penalties,
			ArrayList<ScoringItem> bonuses) {
		String path = dir + "/" + prefix + "History.json";
		String tempPath = dir + "/" + prefix + "History.json.temporary";
		boolean saved = false;
		try {
			File file = new File(tempPath);
			file.delete();
			JsonGenerator gen = new JsonFactory().createGenerator(file, JsonEncoding.UTF8);
			gen.writeStartObject();
			gen.writeArrayFieldStart("penalties");
			for (int i = 0; i < penalties.size(); i++) {
				ScoringItem item = penalties.get(i);
				gen.writeStartObject();
				gen.writeStringField("name", item.name);
				gen.writeBooleanField("checked", item.flagged);
				gen.writeNumberField("value", item.points);
				gen.writeBooleanField("binary", item.binary);
				if (item.warning) {
					gen.writeBooleanField("warning", true);
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeArrayFieldStart("bonuses");
			for (int i = 0; i < bonuses.size(); i++) {
				ScoringItem item = bonuses.get(i);
				gen.writeStartObject();
				gen.writeStringField("name", item.name);
				gen.writeBooleanField("checked", item.flagged);
				gen.writeNumberField("value", item.points);
				gen.writeBooleanField("binary", item.binary);
				if (item.warning) {
					gen.writeBooleanField("warning", true);
				}
				gen.writeEndObject();
			}
			gen.writeEndArray();
			gen.writeEndObject();
			gen.close();
			if (IoUtils.fileExists(tempPath)) {
				saved = file.renameTo(new File(path));
			}
		} catch (Exception e) {
			// reported through the return value
		}
		return saved;
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is. The
		// declared return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
