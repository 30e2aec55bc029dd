/*
 * Reads shooter rosters from CSV and writes them back out. parseShooters takes the first row as
 * the header and locates each known column by regular expression through findColumn. It then
 * builds one Shooter per data row, routing category and checkin values through addCategory and
 * addExtra. Those two methods also gather the values into sets that are merged into the match once
 * all rows are read. For USPSA matches, division text passes through normalizeDivision.
 * writeShooters emits non-deleted shooters under header names that the patterns in parseShooters
 * look for.
 */
package app.csv;

import app.util.NumberFormatter;
import app.util.StringUtils;
import app.util.IoUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.csv.lib.CsvDocument;
import app.csv.lib.CsvFormat;
import app.csv.lib.CsvRow;
import app.csv.lib.CsvWriter;

import app.model.Division;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.Shooter;

// Parses and writes shooter data.
public class ShooterCsv {
	
	// Adds a category to the shooter and records it in the given set.
	public static void addCategory(Shooter shooter, HashSet<String> categories, String category) {
		// Trimming first lets padded duplicates collapse into one set entry, and blank values are
		// dropped before the shooter is touched.
		category = category.trim();
		if (StringUtils.isBlank(category)) return;
		shooter.addCategory(category);
		categories.add(category);
	}
	
	// Adds a checkin/optional extra to the shooter and records it in the given set.
	public static void addExtra(Shooter shooter, HashSet<String> extras, String extra) {
		// Same trim-and-skip rule as addCategory, but the value becomes a shooter tag.
		extra = extra.trim();
		if (StringUtils.isBlank(extra)) return;
		shooter.addTag(extra);
		extras.add(extra);
	}
	
	// Searches for a column based on regexp.
	public static int findColumn(CsvRow header, String regexp) {
		// The regex is applied with find to each lowercased, trimmed header cell, so unanchored
		// patterns hit anywhere in the name. The first matching column wins and -1 means none.
		// Patterns therefore need to be written in lower case.
		Pattern pattern = Pattern.compile(regexp);
		for (int i = 0; i < header.size(); i++) {
			String h = header.get(i).toLowerCase(Locale.ENGLISH).trim();
			if (pattern.matcher(h).find()) {
				return i;
			}
		}
		return -1;
	}
	
	// Parses shooters from CSV data.
	// The match identifies the match type and is updated with parsed categories and checkin items.
	public static ArrayList<Shooter> parseShooters(Reader reader, Match match, int first) throws IOException  {
		// The type's ID label, lowercased with # removed, becomes a loose pattern. Member and
		// number columns are accepted too, so a label x yields .*x.*|.*member.*|.*number.*.
		String numberLabel = match.type.getIdLabel(match.name, match.nameFormat).toLowerCase(Locale.ENGLISH).replace("#", "");
		String shooterIdPattern = ".*" + numberLabel + ".*";
		
		// Accommodate labeled and unlabeled shooter ID fields
		if (shooterIdPattern.indexOf("member") == -1) shooterIdPattern += "|.*member.*";
		shooterIdPattern += "|.*number.*";
		
		// USPSA matches without the ipsc option default to a pending member ID
		boolean minorDivisionImplied = match.type == MatchType.USPSA_Pistol && !match.hasTag("ipsc");
		// Divisions are looked up once. Any of them may be null when the match does not define it,
		// and the power factor logic below checks for that.
		Division major = match.findDivision("MAJOR"), minor = match.findDivision("MINOR");
		Division sp = match.findDivision("SMALL PISTOL");
		
		CsvDocument doc = null;
		ArrayList<Shooter> shooters = null;
		try {
			doc = CsvFormat.STANDARD.parse(reader);
			Iterator<CsvRow> iter = doc.iterator();
			// The first row is always treated as the header.
			CsvRow row = iter.next();
			
			int fc = findColumn(row, ".*first.*name.*"), lc = findColumn(row, ".*last.*name.*");
			int nc = -1;
			// The combined name column is searched only when first or last name is missing. If
			// just one was found, the looser .*name.* search may land on that same column, and the
			// split below then overrides it.
			if (fc == -1 || lc == -1) {
				nc = findColumn(row, ".*name.*");
				if (nc == -1) throw new IOException("No first_name and last_name or name headers found");
			}
			
			// divsion also accepts a common misspelling, and pistol is the fallback header.
			int dc = findColumn(row, ".*division.*|.*divsion.*");
			if (dc == -1) {
				dc = findColumn(row, ".*pistol.*");
			}
			if (dc == -1) throw new IOException("No division header found");
			
			int sc = findColumn(row, shooterIdPattern);
			// The shooter-number column is stored in place. A header matching both this and the ID
			// pattern feeds both fields.
			int nic = findColumn(row, ".*shooter.*");
			int ec = findColumn(row, ".*email.*");
			int cc = findColumn(row, ".*region.*|.*country.*");
			int stc = findColumn(row, ".*state.*|.*province.*");
			int sqc = findColumn(row, ".*squad.*");
			int clc = findColumn(row, ".*class.*");
			int tc = findColumn(row, "^team.*"); // team names for team match
			int alc = findColumn(row, "^alias.*"); // SASS alias
			int agc = findColumn(row, "^age.*");
			int pfc = findColumn(row, ".*power\\s*factor.*|^pf");
			int gc = findColumn(row, "(^sex.*|^gender.*|^female.*|^lady.*)");
			int cac = findColumn(row, "^categor.*|^special.*");
			int cic = findColumn(row, "^checkin.*");
			
			// Each configured checkin name is also tried as a header regex, kept in checkin order.
			// A matching column marks that checkin for every shooter with a non-blank cell there.
			LinkedHashMap<String, Integer> extraIndexes = new LinkedHashMap<String, Integer>();
			for (String col : match.checkins) {
				if (StringUtils.isBlank(col)) continue;
				int index = findColumn(row, col.toLowerCase(Locale.ENGLISH));
				if (index > -1) extraIndexes.put(col, index);
			}
			
			int mc = findColumn(row, "^mil.*");
			int lec = findColumn(row, "^law.*");
			int fec = findColumn(row, "^foreign.*");
			int juniorc = findColumn(row, "(^junior|^jr)");
			int seniorc = findColumn(row, "(^senior|^sr)");
			int ssc = findColumn(row, "(^super\\s*senior|^ss)");
			int roc = findColumn(row, "^rocode");
			
			shooters = new ArrayList<Shooter>();
			int shooterId = first;
			// These sets are shared across rows, so each distinct category or checkin is recorded
			// once for the match.
			HashSet<String> cics = new HashSet<String>(), cacs = new HashSet<String>();
			while (iter.hasNext()) {
				row = iter.next();
				// Blank lines are skipped before a Shooter is created, so they do not consume an
				// ID.
				if (row.size() == 0 || (row.size() == 1 && "".equals(row.get(0)))) continue;

				// IDs count up from first, one per kept row.
				Shooter shooter = new Shooter(shooterId++);
				shooter.customKey = StringUtils.newUuid();
				shooter.lastName = "";
				shooter.firstName = "";
				shooter.name = "Open";
				shooter.division = major;
				shooter.memberId = minorDivisionImplied ? "PEN" : "";
				// place -1 means no shooter number. writeShooters writes it back as an empty cell.
				shooter.place = -1;
				shooter.squad = 0;
				shooter.initTimestamps();

				// Every column read checks the row length, because short rows simply keep the
				// defaults.
				if (fc != -1 && fc < row.size()) shooter.firstName = row.get(fc).trim();
				if (lc != -1 && lc < row.size()) shooter.lastName = row.get(lc).trim();
				if (nc != -1 && nc < row.size()) {
					shooter.firstName = "";
					shooter.lastName = "";
					// Splits on single spaces: the first word becomes the first name and the rest
					// join into the last name. For example, Mary Ann Smith gives Mary and Ann
					// Smith. Empty pieces from double spaces vanish through trim.
					String[] parts = row.get(nc).split(" ");
					if (parts.length > 0) shooter.firstName = parts[0].trim();
					for (int i = 1; i < parts.length; i++) shooter.lastName = (shooter.lastName + " " + parts[i].trim()).trim();
				}
				
				if (alc != -1 && alc < row.size()) shooter.altName = row.get(alc).trim();

				if (sc != -1 && sc < row.size()) shooter.memberId = row.get(sc).trim().toUpperCase(Locale.ENGLISH);
				if (nic != -1 && nic < row.size()) shooter.place = NumberFormatter.parseIntOrDefault(row.get(nic), -1);

				if (ec != -1 && ec < row.size()) shooter.email = row.get(ec).trim();
				if (cc != -1 && cc < row.size()) {
					shooter.country = row.get(cc).trim();
					// Three-letter countries and two-letter states are uppercased. Longer names
					// are kept as typed.
					if (shooter.country.length() == 3) shooter.country = shooter.country.toUpperCase(Locale.ENGLISH);
				}
				if (stc != -1 && stc < row.size()) {
					shooter.state = row.get(stc).trim();
					if (shooter.state.length() == 2) shooter.state = shooter.state.toUpperCase(Locale.ENGLISH);
				}
				if (sqc != -1 && sqc < row.size()) {
					// Non-numeric squads, or squads outside 0 to 999, leave the squad at 0.
					int squad = NumberFormatter.parseIntOrDefault(row.get(sqc).trim(), 0);
					if (squad >= 0 && squad <= 999) {
						shooter.squad = squad;
					}
				}
				
				// The team column is stored in divisionName, while shooter.name below holds the
				// division text.
				if (tc != -1 && tc < row.size()) shooter.divisionName = row.get(tc).trim();
				
				if (clc != -1 && clc < row.size()) {
					shooter.classification = row.get(clc).trim();
					// USPSA classes starting with U or G collapse to U or G when the match uses those codes.
					if (match.type == MatchType.USPSA_Pistol) {
						if (match.classes.contains("U") && shooter.classification.startsWith("U")) shooter.classification = "U";
						else if (match.classes.contains("G") && shooter.classification.startsWith("G")) shooter.classification = "G";
					}
				}
				
				// Division must be read before power factor, because the eligibility checks below
				// use shooter.name.
				if (dc != -1 && dc < row.size()) {
					String d = row.get(dc).trim();
					// Normalize USPSA division names
					if (match.type == MatchType.USPSA_Pistol) d = normalizeDivision(d);
					shooter.name = d;
				}

				if (pfc != -1 && pfc < row.size()) {
					String pf = row.get(pfc).trim();
					// If divisions are understood specifically, try to use them.
					if (sp != null && ("sp".equalsIgnoreCase(pf) || "smallpistol".equalsIgnoreCase(pf) || "small pistol".equalsIgnoreCase(pf)) && sp.isEligible(shooter.name, match.nameFormat)) {
						shooter.division = sp;
					} else if (minor != null && ("minor".equalsIgnoreCase(pf) || "min".equalsIgnoreCase(pf) || "mnr".equalsIgnoreCase(pf)) && minor.isEligible(shooter.name, match.nameFormat)) {
						shooter.division = minor;
					} else if (major != null) {
						shooter.division = major;
					} else {
						shooter.division = Division.INVALID;
					}
				}
				
				if (agc != -1 && agc < row.size()) {
					// Age column maps to categories
					String ag = row.get(agc).toLowerCase(Locale.ENGLISH).trim();
					if (ag.startsWith("j")) addCategory(shooter, cacs, "Junior");
					else if (ag.startsWith("le") || ag.startsWith("law")) {
						addCategory(shooter, cacs, "Law Enforcement");
					} else if (ag.startsWith("l") && ag.indexOf("senior") > -1) {
						addCategory(shooter, cacs, "Lady Senior");
					} else if (ag.startsWith("l") || ag.startsWith("w")) {
						addCategory(shooter, cacs, "Lady");
					} else if (ag.startsWith("sj") || (ag.startsWith("su") && ag.indexOf("ju") > -1)) {
						addCategory(shooter, cacs, "Super Junior");
					} else if (ag.startsWith("ss") || (ag.startsWith("su") && ag.indexOf("senior") > -1)) {
						addCategory(shooter, cacs, "Super Senior");
					} else if (ag.startsWith("gs") || (ag.startsWith("grand") && ag.indexOf("senior") > -1)) {
						addCategory(shooter, cacs, "Grand Senior");
					} else if (ag.startsWith("se") || ag.startsWith("sr")) {
						addCategory(shooter, cacs, "Senior");
					} else if (!"adult".equals(ag)) {
						addCategory(shooter, cacs, ag);
					}
				}
				
				if (gc != -1 && gc < row.size()) {
					String g = row.get(gc).toLowerCase(Locale.ENGLISH).trim();
					// Values starting with f, y or l count, so female, yes and lady all mark Lady.
					if (g.startsWith("f") || g.startsWith("y") || g.startsWith("l")) {
						addCategory(shooter, cacs, "Lady");
					}
				}
				
				// Yes/no flag columns add their category only when the value begins with y.
				if (mc != -1 && mc < row.size() && row.get(mc).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Military");
				}
				if (lec != -1 && lec < row.size() && row.get(lec).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Law Enforcement");
				}
				if (fec != -1 && fec < row.size() && row.get(fec).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Foreign");
				}
				if (juniorc != -1 && juniorc < row.size() && row.get(juniorc).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Junior");
				}
				if (seniorc != -1 && seniorc < row.size() && row.get(seniorc).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Senior");
				}
				if (ssc != -1 && ssc < row.size() && row.get(ssc).toLowerCase(Locale.ENGLISH).trim().startsWith("y")) {
					addCategory(shooter, cacs, "Super Senior");
				}
				
				// Category column can contain explicit categories.
				if (cac != -1 && cac < row.size()) {
					// Pattern.matches needs the whole trimmed part to match, and order matters. A
					// lone l means Law Enforcement, m Military, f Foreign and s Senior. Super
					// junior is tested before the broader .*junior.* pattern that would also match
					// it. none adds nothing, and other parts are kept as written.
					String[] parts = row.get(cac).split(",");
					for (int i = 0; i < parts.length; i++) {
						final String part = parts[i].trim();
						if (Pattern.matches("(?i)(^law.*|^l|,l| l)", part)) {
							addCategory(shooter, cacs, "Law Enforcement");
						} else if (Pattern.matches("(?i)(^mil.*|m)", part)) {
							addCategory(shooter, cacs, "Military");
						} else if (Pattern.matches("(?i)(^for.*|f)", part)) {
							addCategory(shooter, cacs, "Foreign");
						} else if (Pattern.matches("(?i)(^super\\s*junior.*|sj)", part)) {
							addCategory(shooter, cacs, "Super Junior");
						} else if (Pattern.matches("(?i)(^super\\s*senior.*|ss)", part)) {
							addCategory(shooter, cacs, "Super Senior");
						} else if (Pattern.matches("(?i)(.*junior.*|jr)", part)) {
							addCategory(shooter, cacs, "Junior");
						} else if (Pattern.matches("(?i)(^senior.*|s)", part)) {
							addCategory(shooter, cacs, "Senior");				
						} else if (Pattern.matches("(?i)(^lady\\s*senior)", part)) {
							addCategory(shooter, cacs, "Lady Senior");
						} else if (Pattern.matches("(?i)(^lady.*|^female.*)", part)) {
							addCategory(shooter, cacs, "Lady");
						} else if (!part.equalsIgnoreCase("none")) {
							addCategory(shooter, cacs, part);
						}
					}
				}
				
				// Checkins come from the checkin column and from any non-blank extra column.
				if (cic != -1 && cic < row.size()) {
					String[] parts = row.get(cic).split(",");
					for (int i = 0; i < parts.length; i++) {
						addExtra(shooter, cics, parts[i].trim());
					}
				}
				if (!extraIndexes.isEmpty()) {
					for (Map.Entry<String, Integer> entry : extraIndexes.entrySet()) {
						// The checkin name itself, not the cell value, becomes the tag.
						if (entry.getValue() < row.size() && !StringUtils.isBlank(row.get(entry.getValue()))) {
							addExtra(shooter, cics, entry.getKey());
						}
					}
				}
				
				if (roc != -1 && roc < row.size()) {
					String order = row.get(roc);
					if (!StringUtils.isBlank(order)) {
						// A non-blank registration code also stamps createdAt with the current
						// time.
						shooter.registration = Match.parseRegistration(match.regId, order.trim());
						shooter.createdAt = StringUtils.nowTimestamp();
					}
				}
				
				shooters.add(shooter);
			}
			
			// Update match with the found categories and checkin columns
			match.categories.addAll(cacs);
			match.checkins.addAll(cics);
		} finally {
			IoUtils.closeQuietly(doc);
		}
		return shooters;
	}
	
	// Normalizes USPSA division to canonical names.
	public static String normalizeDivision(String division) {
		// The sanitized form is compared case-insensitively against known spellings. An unknown
		// value returns the original text, not the sanitized one.
		String d = StringUtils.sanitizeFileName(division);
		if (d.equalsIgnoreCase("limited") || d.equalsIgnoreCase("ltd") || d.equalsIgnoreCase("lim")) {
			return "Limited";
		} else if (d.equalsIgnoreCase("limited10") || d.equalsIgnoreCase("lim10") || d.equalsIgnoreCase("ltd10") || d.equalsIgnoreCase("ltdten")) {
			return "Limited 10";
		} else if (d.equalsIgnoreCase("std") || d.equalsIgnoreCase("standard")) {
			return "Standard";
		} else if (d.equalsIgnoreCase("classic")) {
			return "Classic";
		} else if (d.equalsIgnoreCase("open") || d.equalsIgnoreCase("opn")) {
			return "Open";
		} else if (d.equalsIgnoreCase("production") || d.equalsIgnoreCase("prd") || d.equalsIgnoreCase("prod")) {
			return "Production";
		} else if (d.equalsIgnoreCase("revolver")) {
			return "Revolver";
		} else if (d.equalsIgnoreCase("singlestack") || d.equalsIgnoreCase("ss")) {
			return "Single Stack";
		} else if (d.equalsIgnoreCase("tactical")) {
			return "Tactical";
		} else if (d.equalsIgnoreCase("carryoptics") || d.equalsIgnoreCase("co")) {
			return "Carry Optics";
		} else if (d.equalsIgnoreCase("productionoptics") || d.equalsIgnoreCase("productionoptic") ||
				d.equalsIgnoreCase("prodoptics") || d.equalsIgnoreCase("prodoptic") || d.equalsIgnoreCase("po")) {
			return "Production Optics";
		}
		return division;
	}
	
	// Writes the non-deleted shooters in the CSV layout that parseShooters reads.
	public static void writeShooters(Match match, Writer writer) throws IOException {
		CsvWriter csv = null;
		try {
			String shooterNumberLabel = match.type.getIdLabel(match.name, match.nameFormat);
			// Only the sass name format adds an Alias column. The header order and the writeCell
			// order below must stay in step.
			boolean teamNames = "sass".equalsIgnoreCase(match.nameFormat);

			ArrayList<String> header = new ArrayList<String>();
			// A blank ID label leaves the first header cell null.
			header.add(StringUtils.isBlank(shooterNumberLabel) ? null : shooterNumberLabel);
			header.add("Shooter#");
			header.add("First Name");
			header.add("Last Name");
			if (teamNames) header.add("Alias");
			header.add("Email");
			header.add("Squad");
			header.add("Division");
			header.add("PF");
			header.add("Class");
			header.add("Categories");
			header.add("Checkins");
			header.add("Team");
			header.add("Country");
			header.add("State");
			csv = CsvFormat.STANDARD.builder().withHeader(header.toArray(new String[] { })).build().createWriter(writer);
			
			ArrayList<Shooter> shooters = match.shooters;
			for (int i = 0; i < shooters.size(); i++) {
				Shooter s = shooters.get(i);
				if (s.deleted) continue;
				
				csv.writeCell(s.memberId);
				// place -1 (no shooter number) is written as an empty cell.
				csv.writeCell(s.place == -1 ? null : Integer.toString(s.place));
				csv.writeCell(s.firstName);
				csv.writeCell(s.lastName);
				if (teamNames) csv.writeCell(s.altName);
				csv.writeCell(s.email);
				csv.writeCell(s.squad);
				// Division text comes from name, PF from the division's display name and Team from
				// divisionName, matching where parseShooters stores each of them.
				csv.writeCell(StringUtils.isBlank(s.name) ? "" : s.name);
				csv.writeCell(s.division == null ? "" : s.division.displayName);
				csv.writeCell(StringUtils.isBlank(s.classification) ? "" : s.classification);
				csv.writeCell(StringUtils.joinComma(s.categories));
				csv.writeCell(StringUtils.joinComma(s.tags));
				csv.writeCell(StringUtils.isBlank(s.divisionName) ? "" : s.divisionName);
				csv.writeCell(StringUtils.isBlank(s.country) ? "" : s.country);
				csv.writeCell(StringUtils.isBlank(s.state) ? "" : s.state);
				csv.endRecord();
			}
			// The writer is flushed inside the try and closed in finally, even when writing fails.
			csv.flush();
		} finally {
			IoUtils.closeQuietly(csv);
		}
	}
}
