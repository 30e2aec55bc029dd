/*
 * Holds one competitor's entry in a match, along with the filters and comparators that select and
 * order such entries. Identity comes from a key that computeKey builds from the custom key, the
 * member id or the names plus email, and the `name` field, which the division comparator also
 * sorts on. getKey caches that key, and equals and hashCode both go through it. Name and division
 * edits keep the first prior value in previousName and previousDivision, which matchesExisting and
 * isDivisionChanged compare against. Filters come from filtersByName or parseFilter, and many of
 * them add up the per-stage count arrays that countsFor builds from each stage's scorecard for
 * this key.
 */
package app.model;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

public class Shooter implements Serializable
{
	/**
	 * One generator shared by every instance seeds shuffleKey in the numbered constructor, so each
	 * new shooter gets an independent random position for the byShuffleKey order.
	 */
	public static final Random random = new Random();

	// identifies the shooter's scorecards; built by computeKey() unless set explicitly
	public String key;

	public boolean disqualifiedFlag = false;
	/**
	 * -1 means no place; matchesExisting also treats 0 as no place, so 0 and -1 compare equal
	 * there.
	 */
	public int place = -1;
	public String placeUpdated;  // timestamp
	public String memberId = "";
	public String memberIdUpdated;

	public String firstName = "";
	public String lastName = "";
	public String nameUpdated;  // timestamp

	/**
	 * The constructor sets this to "", and setName, updateName and byName call methods on it, so
	 * it must stay non-null.
	 */
	public String name = null;
	/**
	 * Stays null until the first change through setName; later changes keep this first prior
	 * value.
	 */
	public String previousName = null;  // set on name change

	public Division division;
	/**
	 * Holds the division from before the first setDivision change, and stays fixed through later
	 * changes.
	 */
	public Division previousDivision = null;  // set on division change
	public String divisionUpdated;  // timestamp
	public String divisionName;

	public String registration;
	public String registrationUpdated;  // timestamp

	public int squad;
	public String squadUpdated;  // timestamp

	/**
	 * Null until addCategory creates the set; insertion order is kept for describe.
	 */
	public LinkedHashSet<String> categories;
	public String categoriesUpdated;  // timestamp

	public LinkedHashSet<String> tags = null;
	public String tagsUpdated;  // timestamp

	public String classification = "";
	public String classificationUpdated;  // timestamp

	public String notesUpdated;

	public String group;
	public String email = "";
	public String altName;

	public String alias;

	public String country;
	public String state;

	public int sortOrder;
	public int shuffleKey;
	public String shuffleUpdated;  // timestamp
	/**
	 * Holds copies made by addDuplicate, ordered by createdAt through byCreatedAt.
	 */
	public TreeSet<Shooter> duplicates;

	public String lastUpdated;  // timestamp
	public String createdAt;  // timestamp

	public boolean deleted;

	public boolean walk;
	/**
	 * Used verbatim as the key when set and walk is false; otherwise computeKey derives the key.
	 */
	public String customKey;

	public boolean ifPrefix = false;
	/**
	 * putProperty keeps map keys equal to each pair's own key, which the lookup in matchesExisting
	 * relies on.
	 */
	public HashMap<String, TimedPair> properties;  // key => pair

	public Shooter(int order)
	{
		this.sortOrder = order;
		this.email = "";
		// nextInt covers the whole int range, negatives included, so shuffle order is independent
		// of sortOrder.
		this.shuffleKey = random.nextInt();
		this.name = "";
		this.classification = "";
		this.walk = false;
		this.disqualifiedFlag = false;
		this.deleted = false;
		// Only lastUpdated is stamped here; initTimestamps fills the per-field timestamps later.
		this.lastUpdated = StringUtils.nowTimestamp();
	}

	// builds the key a shooter with these values would get

	public static String buildKey(String customKey, String memberId, String email, String firstName, String lastName, String name, boolean walk)
	{
		// A throwaway shooter runs the same computeKey logic, so keys built here agree with keys
		// of real shooters. Example: no custom key, member id "A1", name "Open" gives "A1-Open".
		Shooter sh = new Shooter(-1);
		sh.walk = walk;
		sh.customKey = customKey;
		sh.memberId = memberId;
		sh.email = email;
		sh.firstName = firstName;
		sh.lastName = lastName;
		sh.name = name;
		return sh.computeKey();
	}

	public boolean matchesExisting(Match match, String firstName, String lastName, String memberId, String email, int place,
								   String name, String classification, Division division, int squad, LinkedHashSet<String> categories,
								   LinkedHashSet<String> tags, String divisionName, boolean disqualified, String group, String alias,
								   String country, String state, String altName, String registration, boolean walk,
								   HashMap<String, TimedPair> properties)
	{
		// Place 0 and -1 both mean unset, so both sides are mapped to -1 before comparing.
		// Example: a stored 0 and an incoming -1 still match.
		int place2 = this.place;
		if (place2 == 0)
		{
			place2 = -1;
		}

		int placeB = place;
		if (placeB == 0)
		{
			placeB = -1;
		}

		// Each nested check must pass in turn; the first difference falls through to the final
		// false. Blank-aware checks count null and blank as equal.
		if (this.firstName.equals(firstName) && this.lastName.equals(lastName) &&
			StringUtils.equalsBlankAware(this.altName, altName) &&
			StringUtils.equalsBlankAware(this.registration, registration))
		{
			// A stored non-blank member id needs an exact match; a blank stored id accepts only a
			// blank incoming id.
			if (!StringUtils.isBlank(this.memberId) ? this.memberId.equals(memberId) : StringUtils.isBlank(memberId))
			{
				if (!StringUtils.isBlank(this.email) ? this.email.equals(email) : StringUtils.isBlank(email))
				{
					if (place2 == placeB)
					{
						// The incoming name is compared against the value from before any local
						// change, case-insensitively, so a pending local edit does not count as a
						// mismatch.
						String name2 = getEffectiveName();
						if (!StringUtils.isBlank(name2) ? name2.equalsIgnoreCase(name) : StringUtils.isBlank(name))
						{
							// Same rule as the name: previousDivision, when set, stands in for the
							// current division.
							Division ed = getEffectiveDivision();
							if (ed != null ? ed.equals(division) : division == null)
							{
								if (StringUtils.equalsBlankAware(this.classification, classification))
								{
									if (this.squad == squad)
									{
										if (StringUtils.equalsBlankAware(this.divisionName, divisionName))
										{
											// Categories, and tags below, compare as sets: same
											// size plus containment both ways. Order is ignored,
											// and null matches only null.
											if (this.categories == null ? categories == null :
												(categories != null &&
												 this.categories.size() == categories.size() &&
												 this.categories.containsAll(categories) &&
												 categories.containsAll(this.categories)))
											{
												if (this.tags == null ? tags == null :
													(tags != null &&
													 this.tags.size() == tags.size() &&
													 this.tags.containsAll(tags) &&
													 tags.containsAll(this.tags)))
												{
													if (this.disqualifiedFlag == disqualified)
													{
														if (StringUtils.equalsBlankAware(this.group, group))
														{
															if (StringUtils.equalsBlankAware(this.country, country))
															{
																if (StringUtils.equalsBlankAware(this.state, state))
																{
																	if (this.walk == walk)
																	{
																		// Property maps must have the same size, and each
																		// stored pair's value must equal the incoming pair
																		// under the same key. Null values match only null.
																		int count = ArrayUtils.mapSize(properties);
																		if (count == ArrayUtils.mapSize(this.properties))
																		{
																			if (count > 0)
																			{
																				for (TimedPair tp : this.properties.values())
																				{
																					TimedPair tp2 = properties.get(tp.key);
																					if (tp2 == null || (tp2.value == null ? tp.value != null : !tp2.value.equals(tp.value)))
																					{
																						return false;
																					}
																				}
																			}
																			return true;
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	// true when the division name ends with the category and the shooter is in it or in its Super/Grand/Senior form
	public boolean hasDivisionCategory(String category)
	{
		// This needs name (the division) to be non-null whenever categories is set. Example: for category
		// "Super Senior", the last check also accepts "Grand Senior".
		return (this.categories != null) && this.name.endsWith(category) &&
			   (this.categories.contains(category) ||
				this.categories.contains("Super " + category) ||
				this.categories.contains("Grand " + category) ||
				this.categories.contains(category + " Senior") ||
				this.categories.contains(category.replaceAll("Super ", "Grand ")));
	}

	public boolean hasCategories()
	{
		return (this.categories != null) && !this.categories.isEmpty();
	}

	public void setKey(String k)
	{
		// Setting the key on a shooter already held in a hash-based collection changes its
		// hashCode and strands it there.
		this.key = k;
	}

	public String getKey()
	{
		// A null key or the literal text "null" both count as unset and trigger a fresh
		// computeKey, which also caches the result.
		if ((this.key == null) || "null".equals(key))
		{
			return computeKey();
		}
		return key;
	}

	public String computeKey()
	{
		String s = null;
		// walk forces the derived key even when a custom key is present.
		if (this.walk || StringUtils.isBlank(this.customKey))
		{
			// Placeholder member ids rejected by hasValidMemberId fall through to the name form.
			// Example: last "Lee", first "Ann", no email gives "leeann"; with email "a@b" gives
			// "lee:ann:a@b". The email keeps its case.
			s = hasValidMemberId() ? this.memberId :
					// without a member id fall back to lastname+firstname, with the email added when there is one
					(StringUtils.isBlank(this.email) ?
							(lastName + firstName).toLowerCase(Locale.ENGLISH) :
							(lastName + ':' + firstName).toLowerCase(Locale.ENGLISH) + ':' + this.email);

			// The name is appended after a dash. Example: "leeann" with name "Open" becomes
			// "leeann-Open".
			s += '-' + name;
		}
		else
		{
			s = customKey;
		}

		// Writing the key here means later edits to names or ids do not change getKey, equals or
		// hashCode until computeKey or setKey runs again.
		this.key = s;
		return s;
	}

	public static boolean containsIgnoreCase(LinkedHashSet<String> items, String name)
	{
		// A null set and null entries are both skipped, and a null name never matches, because
		// equalsIgnoreCase(null) is false.
		if (items != null)
		{
			for (String item : items)
			{
				if ((item != null) && item.equalsIgnoreCase(name))
				{
					return true;
				}
			}
		}

		return false;
	}

	public String getPropertyValue(String name)
	{
		// Returns null both when no map exists and when the key is absent, so callers cannot tell
		// these apart.
		if (this.properties == null)
		{
			return null;
		}

		TimedPair p = this.properties.get(name);
		return p != null ? p.value : null;
	}

	public void putProperty(TimedPair p)
	{
		if (p != null)
		{
			if (this.properties == null)
			{
				this.properties = new HashMap<>();
			}

			// A pair with the same key replaces the earlier one; a null pair is ignored and
			// creates no map.
			this.properties.put(p.key, p);
		}
	}

	public void putPropertyValue(String name, String value)
	{
		putProperty(new TimedPair(name, value));
	}

	public TimedPair getProperty(String name)
	{
		return this.properties == null ? null : this.properties.get(name);
	}

	public String getClassification()
	{
		return this.classification == null ? "" : this.classification;
	}

	public String buildLabel(Match.MatchType matchType, String variant)
	{
		// The prefix goes in front of both label forms, and its spaces are part of the label text.
		String prefix = this.ifPrefix ? " IF  " : "";

		// The alt name is used only for these four match types with the "sass" variant and a
		// non-blank alt name. Any other combination gets "first, last".
		if (((matchType == Match.MatchType.Time_Plus) || (matchType == Match.MatchType.Time_Plus_Points) ||
			 (matchType == Match.MatchType.Mixed) || (matchType == Match.MatchType.Combined)) && "sass".equalsIgnoreCase(variant) && !StringUtils.isBlank(altName))
		{
			// SASS matches show the alt name
			return prefix + altName;
		}

		// Example: first "Ann", last "Lee", no prefix gives "Ann, Lee".
		return prefix + firstName + ", " + lastName;
	}

	// label followed by name, division and (USPSA pistol) categories in parentheses
	public CharSequence describe(Match.MatchType matchType, String variant)
	{
		// Example shape: "Ann, Lee (XX/KEY/YY)", with the name and categories as camel initials
		// and the division key in the middle. Parentheses appear only when there is a name or
		// categories to show.
		StringBuilder sb = new StringBuilder(buildLabel(matchType, variant));
		boolean hasName = !StringUtils.isBlank(this.name);
		boolean showCategories = (matchType == Match.MatchType.USPSA_Pistol) && (this.categories != null) && !this.categories.isEmpty();
		if (hasName || showCategories)
		{
			sb.append(" (");
		}

		if (hasName)
		{
			sb.append(StringUtils.toCamelInitials(this.name));
		}

		// The division part is added whenever the match type and variant use divisions, even when
		// no parentheses were opened.
		if (Match.hasDivisions(matchType, variant))
		{
			sb.append('/');
			// A missing division prints the key of Division.INVALID rather than failing.
			sb.append((this.division == null ? Division.INVALID : this.division).key);
		}

		if (showCategories)
		{
			for (String category : this.categories)
			{
				if (!StringUtils.isBlank(category))
				{
					// No separator goes straight after "(", so the first item inside the
					// parentheses has no leading slash.
					if (sb.charAt(sb.length() - 1) != '(')
					{
						sb.append('/');
					}
					sb.append(StringUtils.toCamelInitials(category));
				}
			}
		}

		if (hasName || showCategories)
		{
			sb.append(')');
		}

		return sb;
	}

	public String getTrimmedLabel(Match.MatchType matchType, String variant)
	{
		// The label is HTML-escaped; nothing is removed from it.
		return StringUtils.escapeHtml(buildLabel(matchType, variant));
	}

	public boolean isInCategory(String category)
	{
		return containsIgnoreCase(this.categories, category);
	}

	public boolean hasTag(String tag)
	{
		return containsIgnoreCase(this.tags, tag);
	}

	public boolean hasRegistration()
	{
		return !StringUtils.isBlank(this.registration);
	}

	public void removeCategory(String category)
	{
		if (this.categories != null)
		{
			// Removing an absent category, or removing from a null set, does nothing.
			this.categories.remove(category);
		}
	}

	public void removeTag(String tag)
	{
		if (this.tags != null)
		{
			this.tags.remove(tag);
			// The timestamp is stamped whenever a tag set exists, even if the tag was not in it.
			this.tagsUpdated = StringUtils.nowTimestamp();
		}
	}

	/** Trims the typed fields that the key and the change checks are built from. */
	public void normalize()
	{
		// Each field is trimmed only when non-null, so null values stay null.
		if (firstName != null) firstName = firstName.trim();
		if (lastName != null) lastName = lastName.trim();
		if (memberId != null) memberId = memberId.trim();
		if (email != null) email = email.trim();
	}

	public String getEffectiveName()
	{
		// Returns the value from before the first setName change, or the current name when none
		// happened.
		return previousName != null ? previousName : this.name;
	}

	public Division getEffectiveDivision()
	{
		return previousDivision != null ? previousDivision : this.division;
	}

	public boolean isDivisionChanged(Match.MatchType type)
	{
		// Reverting to the original name counts as unchanged, because the comparison is against
		// previousName. Blank and null are treated alike.
		if ((previousName != null) && !StringUtils.equalsBlankAware(previousName, this.name))
		{
			return true;
		}

		if (type == Match.MatchType.USPSA_Pistol)
		{
			// Division changes count only for USPSA pistol matches, and only when the earlier
			// division was a real one rather than INVALID.
			if ((previousDivision != null) && (previousDivision != Division.INVALID) && !StringUtils.equalsNullable(previousDivision, this.division))
			{
				return true;
			}
		}

		return false;
	}

	public void setName(String name)
	{
		// this.name must be non-null here, since equals is called on it.
		if (!this.name.equals(name))
		{
			// Only the first change records the prior value. Example: "A" to "B" stores "A"; a
			// later change to "C" keeps previousName "A".
			if (previousName == null)
			{
				previousName = this.name;
			}

			this.name = name;
			nameUpdated = StringUtils.nowTimestamp();
		}
	}

	public void setDivision(Division division)
	{
		if (!StringUtils.equalsNullable(this.division, division))
		{
			if (previousDivision == null)
			{
				previousDivision = this.division;
			}

			this.division = division;
			divisionUpdated = StringUtils.nowTimestamp();
		}
	}

	public void updateName(String name)
	{
		// With no pending change this updates the current name directly. With a pending change it
		// rewrites previousName instead, so the local edit survives. Example: previous "A", name
		// "B", updateName("C") leaves name "B" and previous "C".
		if (previousName == null)
		{
			if (!this.name.equals(name))
			{
				this.name = name;
				nameUpdated = StringUtils.nowTimestamp();
			}
		}
		else
		{
			if (!previousName.equals(name))
			{
				previousName = name;
				nameUpdated = StringUtils.nowTimestamp();
			}
		}
	}

	public void updateDivision(Division division)
	{
		if (previousDivision == null)
		{
			if (!StringUtils.equalsNullable(this.division, division))
			{
				this.division = division;
				divisionUpdated = StringUtils.nowTimestamp();
			}
		}
		else
		{
			// Same split as updateName: with a pending change, only the stored earlier division is
			// replaced.
			if (!previousDivision.equals(division))
			{
				previousDivision = division;
				divisionUpdated = StringUtils.nowTimestamp();
			}
		}
	}

	public void addCategory(String category)
	{
		if (this.categories == null)
		{
			this.categories = new LinkedHashSet<>();
		}
		// Duplicates are dropped by the set. categoriesUpdated is not stamped here.
		this.categories.add(category);
	}

	public void addTag(String tag)
	{
		if (this.tags == null)
		{
			this.tags = new LinkedHashSet<>();
		}
		this.tags.add(tag);
		// Stamped on every call, even when the tag was already present.
		this.tagsUpdated = StringUtils.nowTimestamp();
	}

	public boolean hasValidMemberId()
	{
		// Blank ids and the placeholders "pen", "none" and "null", in any case, count as no member
		// id.
		return !StringUtils.isBlank(this.memberId) &&
			   !"pen".equalsIgnoreCase(this.memberId) &&
			   !"none".equalsIgnoreCase(this.memberId) &&
			   !"null".equalsIgnoreCase(this.memberId);
	}

	public boolean addDuplicates(Collection<Shooter> duplicates)
	{
		boolean result = false;
		if (duplicates != null)
		{
			for (Shooter sh : duplicates)
			{
				// Using |= rather than an early exit means every entry is tried; the result is
				// true if at least one was added.
				result |= addDuplicate(sh);
			}
		}

		return result;
	}

	public boolean addDuplicate(Shooter sh)
	{
		if (sh != null)
		{
			if (this.duplicates == null)
			{
				// The set orders by createdAt, so a copy whose createdAt compares equal to one
				// already stored is treated as the same entry and not added. The comparator class
				// is Serializable, so the set can be serialized with the shooter.
				this.duplicates = new TreeSet<>(byCreatedAt);
			}

			// The copy constructor skips duplicates, so stored copies never carry nested duplicate
			// sets.
			return this.duplicates.add(new Shooter(sh));
		}

		return false;
	}

	public void initTimestamps()
	{
		// createdAt must be settled first, because every missing per-field timestamp below is
		// filled from it.
		if (this.createdAt == null)
		{
			this.createdAt = StringUtils.nowTimestamp();
		}

		if (this.classificationUpdated == null)
		{
			this.classificationUpdated = this.createdAt;
		}

		if (this.nameUpdated == null)
		{
			this.nameUpdated = this.createdAt;
		}

		if (this.squadUpdated == null)
		{
			this.squadUpdated = this.createdAt;
		}

		if (this.divisionUpdated == null)
		{
			this.divisionUpdated = this.createdAt;
		}

		if (this.categoriesUpdated == null)
		{
			this.categoriesUpdated = this.createdAt;
		}

		if (this.memberIdUpdated == null)
		{
			this.memberIdUpdated = this.createdAt;
		}

		if (this.placeUpdated == null)
		{
			this.placeUpdated = this.createdAt;
		}

		if (this.notesUpdated == null)
		{
			this.notesUpdated = this.createdAt;
		}

		if (this.tagsUpdated == null)
		{
			this.tagsUpdated = this.createdAt;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality rests only on keys, so two entries with the same member id and name are equal
		// whatever their other fields. getKey may compute and cache a key on either side.
		return (obj instanceof Shooter) && getKey().equals(((Shooter) obj).getKey());
	}

	@Override
	public int hashCode()
	{
		// Kept consistent with equals by hashing the same key.
		return getKey().hashCode();
	}

	// copy constructor; the duplicates are not copied
	public Shooter(Shooter source)
	{
		// The random generator is not used here: shuffleKey is copied, so the copy keeps the
		// source's shuffle position.
		this.lastName = source.lastName;
		this.firstName = source.firstName;
		this.altName = source.altName;
		this.name = source.name;
		this.division = source.division;
		this.previousName = source.previousName;
		this.previousDivision = source.previousDivision;
		this.email = source.email;
		// New sets for categories and tags let the copy change them independently of the source.
		this.categories = (source.categories == null ? null : new LinkedHashSet<>(source.categories));
		this.tags = (source.tags == null ? null : new LinkedHashSet<>(source.tags));
		this.classification = source.classification;
		this.divisionName = source.divisionName;
		this.country = source.country;
		this.state = source.state;
		this.memberId = source.memberId;
		this.registration = source.registration;
		this.registrationUpdated = source.registrationUpdated;
		this.lastUpdated = source.lastUpdated;
		this.memberIdUpdated = source.memberIdUpdated;
		this.nameUpdated = source.nameUpdated;
		this.divisionUpdated = source.divisionUpdated;
		this.categoriesUpdated = source.categoriesUpdated;
		this.classificationUpdated = source.classificationUpdated;
		this.squadUpdated = source.squadUpdated;
		this.createdAt = source.createdAt;
		this.notesUpdated = source.notesUpdated;
		this.tagsUpdated = source.tagsUpdated;
		this.placeUpdated = source.placeUpdated;
		this.deleted = source.deleted;
		this.place = source.place;
		this.customKey = source.customKey;
		this.alias = source.alias;
		this.squad = source.squad;
		this.disqualifiedFlag = source.disqualifiedFlag;
		this.group = source.group;
		this.sortOrder = source.sortOrder;
		this.shuffleKey = source.shuffleKey;
		this.key = source.key;
		this.walk = source.walk;
		if (source.properties != null)
		{
			// The map is new, but the TimedPair values inside it are the same objects as in the
			// source.
			this.properties = new HashMap<>(source.properties);
		}
		this.ifPrefix = source.ifPrefix;
	}

	/**
	 * These constants are declared above the static block because it reads them. Static
	 * initializers run in source order, so moving them below would put null inside the NotFilter
	 * wrappers.
	 */
	public static final Filter hasClass = new HasClassFilter();
	public static final Filter hasCategory = new HasCategoryFilter();
	public static final Filter hasTag = new HasTagFilter();
	public static final Filter hasLocation = new HasLocationFilter();
	public static final Filter disqualified = new DisqualifiedFilter();
	public static final HashMap<String, Filter> filtersByName = new HashMap<>();

	static
	{
		// Names are matched exactly and case-sensitively by parseFilter; a name not listed here
		// becomes a text pattern.
		filtersByName.put("noemail", new NoEmailFilter());
		filtersByName.put("nosquad", new NoSquadFilter());
		filtersByName.put("nocountry", new NoCountryFilter());
		filtersByName.put("nomemberid", new NoMemberIdFilter());
		// The "no" forms wrap the positive filters in NotFilter instead of being separate classes.
		filtersByName.put("noclass", new NotFilter(hasClass));
		filtersByName.put("category", hasCategory);
		filtersByName.put("nocategory", new NotFilter(hasCategory));
		filtersByName.put("checkin", hasTag);
		filtersByName.put("nocheckin", new NotFilter(hasTag));
		filtersByName.put("decl", new DeclFilter());
		filtersByName.put("del", new DeletedFilter());
		filtersByName.put("dq", disqualified);
		filtersByName.put("walk", new WalkFilter());
		// The argument is how many missing stages are tolerated: 0, 1 or 2 for the three names.
		filtersByName.put("incomplete", new IncompleteFilter(0));
		filtersByName.put("incomplete2", new IncompleteFilter(1));
		filtersByName.put("incomplete3", new IncompleteFilter(2));
		filtersByName.put("sedits", new DuplicatesFilter());
		filtersByName.put("edits", new EditsFilter(0));
		filtersByName.put("edits2", new EditsFilter(1));
		filtersByName.put("edits3", new EditsFilter(2));
		filtersByName.put("apen", new PenaltyFilter());
		filtersByName.put("warn", new WarningFilter());
		filtersByName.put("dnf", new DnfFilter());
		filtersByName.put("videos", new VideosFilter());
		filtersByName.put("times", new TimesFilter());
		filtersByName.put("signed", new SignedFilter());
		filtersByName.put("signedro", new SignedReadOnlyFilter());
		filtersByName.put("proc", new ProcedureFilter());
		filtersByName.put("reshoot", new ReshootFilter());
		filtersByName.put("double", new DoubleFilter());
		// "dup" is a second name for the same check as "double".
		filtersByName.put("dup", new DoubleFilter());
		filtersByName.put("chrono", new ChronoFilter());
		filtersByName.put("notes", new NotesFilter());
	}

	public abstract static class Filter
	{
		/**
		 * match and stages may be ignored by a given filter, but the count-based filters rely on
		 * stages being the list to add up over.
		 */
		public abstract boolean test(Shooter sh, Match match, List<Stage> stages);

		public boolean anyMatches(List<Shooter> shooters, Match match, List<Stage> stages)
		{
			// Stops at the first hit, so later shooters are not tested.
			for (int i = 0; i < shooters.size(); i++)
			{
				if (test(shooters.get(i), match, stages))
				{
					return true;
				}
			}
			return false;
		}

		public ArrayList<Shooter> selectMatches(List<Shooter> shooters, Match match, List<Stage> stages)
		{
			// Hits keep the input order.
			ArrayList<Shooter> results = new ArrayList<>();
			for (int i = 0; i < shooters.size(); i++)
			{
				Shooter sh = shooters.get(i);
				if (test(sh, match, stages))
				{
					results.add(sh);
				}
			}
			return results;
		}

		public Filter and(Filter other)
		{
			return new Filter()
			{
				@Override
				public boolean test(Shooter sh, Match match, List<Stage> stages)
				{
					// Short-circuits, so the other filter runs only when this one passes.
					return Filter.this.test(sh, match, stages) && other.test(sh, match, stages);
				}
			};
		}
	}

	public static final Filter deletedFilter = new DeletedFilter();
	/**
	 * Declared after the static block, which does not use it, so ordering here does not matter.
	 */
	public static final Filter notDeleted = new NotFilter(deletedFilter);

	public static class CategoryFilter extends Filter
	{
		public final String categoryName;

		public CategoryFilter(String categoryName)
		{
			this.categoryName = categoryName;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Case-insensitive membership through containsIgnoreCase; a shooter with no categories
			// never matches.
			return sh.isInCategory(this.categoryName);
		}
	}

	public static class TagFilter extends Filter
	{
		public final String tag;

		public TagFilter(String tag)
		{
			this.tag = tag;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return containsIgnoreCase(sh.tags, tag);
		}
	}

	public static class ClassificationFilter extends Filter
	{
		public final String classification;

		public ClassificationFilter(String classification)
		{
			this.classification = classification;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// A null classification in the filter matches nothing; a null shooter classification
			// also fails.
			return (classification != null) && classification.equalsIgnoreCase(sh.classification);
		}
	}

	public static class NameFilter extends Filter
	{
		public final String name;

		public NameFilter(String name)
		{
			this.name = name;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return (name != null) && name.equalsIgnoreCase(sh.name);
		}
	}

	public static class PatternFilter extends Filter
	{
		public final String pattern;
		public final String lowerPattern;
		public final boolean negated;

		public PatternFilter(String pattern, boolean negated)
		{
			this.pattern = pattern;
			// Lowercased once up front, so each test only lowercases the shooter text.
			// Locale.ENGLISH keeps results the same across locales.
			this.lowerPattern = pattern.toLowerCase(Locale.ENGLISH);
			this.negated = negated;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			boolean result = false;
			// The first step matches the pattern anywhere in the describe text, so any part of the
			// label, division or categories can hit.
			if (!sh.describe(match.type, match.nameFormat).toString().toLowerCase(Locale.ENGLISH).contains(this.lowerPattern))
			{
				// Prefix "eml" searches the email. Example: "emlexample" matches any email
				// containing "example".
				if (this.lowerPattern.startsWith("eml") && (sh.email != null) && sh.email.toLowerCase().contains(this.lowerPattern.substring(3)))
				{
					result = true;
				}
				else if (this.lowerPattern.equalsIgnoreCase(sh.divisionName) ||
						 this.lowerPattern.equalsIgnoreCase(sh.name) ||
						 Shooter.containsIgnoreCase(sh.categories, this.pattern) ||
						 Shooter.containsIgnoreCase(sh.tags, this.pattern) ||
						 (this.lowerPattern.startsWith("chk") && Shooter.containsIgnoreCase(sh.tags, this.pattern.substring(3))) ||
						 this.lowerPattern.equalsIgnoreCase("country" + sh.country) ||
						 this.lowerPattern.equalsIgnoreCase("state" + sh.state) ||
						 this.lowerPattern.equalsIgnoreCase("squad" + sh.squad) ||
						 this.lowerPattern.equalsIgnoreCase("class" + sh.classification))
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
			// XOR flips the result for negated patterns, so "!open" keeps the shooters that do not
			// match "open".
			return result ^ this.negated;
		}
	}

	public static class HasClassFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return !StringUtils.isBlank(sh.classification);
		}
	}

	public static class HasCategoryFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return sh.hasCategories();
		}
	}

	public static class HasTagFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return (sh.tags != null) && !sh.tags.isEmpty();
		}
	}

	public static class HasLocationFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return !StringUtils.isBlank(sh.country) || !StringUtils.isBlank(sh.state);
		}
	}

	public static class DisqualifiedFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return sh.disqualifiedFlag;
		}
	}

	public static class NoEmailFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return StringUtils.isBlank(sh.email);
		}
	}

	public static class NoSquadFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Squad 0 is taken as unassigned.
			return sh.squad == 0;
		}
	}

	public static class NoCountryFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return StringUtils.isBlank(sh.country);
		}
	}

	public static class NoMemberIdFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Placeholder ids such as "pen" count as missing, the same rule computeKey uses.
			return !sh.hasValidMemberId();
		}
	}

	public static class NotFilter extends Filter
	{
		public final Filter filter;

		public NotFilter(Filter filter)
		{
			this.filter = filter;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return !this.filter.test(sh, match, stages);
		}
	}

	public static class DeclFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Uses the match type, so division changes are flagged only for USPSA pistol, while
			// name changes count for every type.
			return sh.isDivisionChanged(match.type);
		}
	}

	public static class DeletedFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return sh.deleted;
		}
	}

	public static class WalkFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return sh.walk;
		}
	}

	public static class IncompleteFilter extends Filter
	{
		public final int count;

		public IncompleteFilter(int count)
		{
			this.count = count;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			boolean result = false;
			// Deleted and disqualified shooters are never reported as incomplete.
			if (!sh.deleted && !sh.disqualifiedFlag)
			{
				int[] counts = sh.sumCounts(stages, match);
				// Slot 0 counts completed stages and slot 4 counts stages whose scorecard is
				// disqualified; the rest are missing. Example: 6 stages, 3 and 1 leave 2, so
				// "incomplete" and "incomplete2" match but "incomplete3" does not.
				if (stages.size() - counts[0] - counts[4] > this.count)
				{
					result = true;
				}
			}
			return result;
		}
	}

	public static class DuplicatesFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			return (sh.duplicates != null) && !sh.duplicates.isEmpty();
		}
	}

	public static class EditsFilter extends Filter
	{
		public final int count;

		public EditsFilter(int count)
		{
			this.count = count;
		}

		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Slot 1 adds up each scorecard's countCompleted; "edits" needs more than 0, "edits2"
			// more than 1, "edits3" more than 2.
			return sh.sumCounts(stages, match)[1] > this.count;
		}
	}

	public static class PenaltyFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Slot 3 counts stages whose apenValue is above zero.
			return sh.sumCounts(stages, match)[3] > 0;
		}
	}

	public static class WarningFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Slot 2 adds the field flag and the warning zone hits that countsFor totals.
			return sh.sumCounts(stages, match)[2] > 0;
		}
	}

	public static class DnfFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Slot 4 counts stages whose scorecard has its disqualified flag set.
			return sh.sumCounts(stages, match)[4] > 0;
		}
	}

	public static class VideosFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// True when the "videos" property holds a non-blank value.
			return !StringUtils.isBlank(sh.getPropertyValue("videos"));
		}
	}

	public static class TimesFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			String key = sh.getKey();
			for (Stage s : stages)
			{
				// Reads the scorecards map directly, not through getScorecard as the other filters
				// do.
				StageResult result = s.scorecards.get(key);
				if ((result != null) && result.hasStrings())
				{
					return true;
				}
			}
			return false;
		}
	}

	public static class SignedFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			boolean result = false;
			// Excludes deleted and disqualified shooters even when every card is signed.
			if (!sh.deleted && !sh.disqualifiedFlag)
			{
				int count = sh.sumCounts(stages, match)[5];
				// Every stage must carry an "ss" field. With an empty stage list, 0 - 0 is 0, so
				// the filter passes.
				if (stages.size() - count == 0)
				{
					result = true;
				}
			}
			return result;
		}
	}

	public static class SignedReadOnlyFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			boolean result = false;
			if (!sh.deleted && !sh.disqualifiedFlag)
			{
				// Same rule as SignedFilter, using the "rs" field in slot 6.
				int count = sh.sumCounts(stages, match)[6];
				if (stages.size() - count == 0)
				{
					result = true;
				}
			}
			return result;
		}
	}

	public static class ProcedureFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			// Slot 9 counts stages with at least one procedural.
			return sh.sumCounts(stages, match)[9] > 0;
		}
	}

	public static class ReshootFilter extends Filter
	{
		@Override
		public boolean test(Shooter sh, Match match, List<Stage> stages)
		{
			String key = sh.getKey();
			for (Stage stage : stages)
			{
				StageResult sc = stage.getScorecard(key);
				if ((sc != null) && (sc.sortedResults != null))
				{
					// Each sub-result's "from" field is checked for the text "Reshoot",
					// case-sensitively.
					for (StageResult result : sc.sortedResults)
					{
						String imported = result.getFieldValue("from");
						if ((imported != null) && imported.contains("Reshoot"))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public static class DoubleFilter extends Filter
	{
		@Override
		public boolean test(Shooter shooter, Match match, List<Stage> stages)
		{
			Match.MatchType matchType = match.type;
			String variant = match.nameFormat;
			// Compares describe text with every other shooter in the match, so selectMatches over
			// n shooters runs about n² describe calls. The identity check skips the shooter itself
			// but still flags equal copies.
			String name1 = shooter.describe(matchType, variant).toString();
			for (Shooter other : match.shooters)
			{
				if ((shooter != other) && name1.equals(other.describe(matchType, variant).toString()))
				{
					return true;
				}
			}
			return false;
		}
	}

	public static class ChronoFilter extends Filter
	{
		@Override
		public boolean test(Shooter shooter, Match match, List<Stage> stages)
		{
			// Only USPSA pistol matches have this check; every other type returns false at once.
			if (match.type != Match.MatchType.USPSA_Pistol)
			{
				return false;
			}

			String key = shooter.getKey();
			for (Stage stage : stages)
			{
				if (stage.scoreType == Stage.ScoreType.ScoreType_Chrono)
				{
					StageResult result = stage.getScorecard(key);
					if ((result != null) && (result.stageInfo != null))
					{
						double totalTime = result.getTotalTime();
						double topAverage = result.computeTopThreeAverage(match);
						// A zero total time or a zero top-three average skips the stage, so no
						// factor is computed from missing data.
						if ((topAverage > 0) && (totalTime > 0))
						{
							double factor = ChronoCalculator.calculateFactor(totalTime, topAverage);
							Shooter sh = match.findShooter(key);
							// The first chrono stage below the floor decides; later stages are not
							// checked.
							if (!result.stageInfo.meetsFloor(factor, sh, match))
							{
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	public static class NotesFilter extends Filter
	{
		@Override
		public boolean test(Shooter shooter, Match match, List<Stage> stages)
		{
			String key = shooter.getKey();
			for (Stage stage : stages)
			{
				StageResult result = stage.getScorecard(key);
				// Only chrono stage scorecards are checked, and a non-blank label there counts as
				// a note.
				if ((result != null) && (stage.scoreType == Stage.ScoreType.ScoreType_Chrono) && (result.stageInfo != null) && !StringUtils.isBlank(result.stageInfo.label))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Named filters are looked up first, so "dq" or "notes" resolve to their fixed filters. The
	 * "!" and "not " prefixes only negate a text pattern and never a named filter, so "!dq" becomes
	 * a negated pattern search for "dq", while "nothing" stays a plain search. Null input, or text
	 * shorter than two characters after stripping, returns null.
	 */
	public static Filter parseFilter(String filter)
	{
		// The exact text is tried first, so a registered name wins over pattern parsing; a null
		// filter just returns null.
		Filter f2 = Shooter.filtersByName.get(filter);
		if ((f2 == null) && (filter != null))
		{
			boolean not = false;
			if (filter.startsWith("!") && (filter.length() > 1))
			{
				filter = filter.substring(1).trim();
				not = true;
			}
			else if (filter.startsWith("not ") && (filter.length() > 3))
			{
				// Cutting three characters and trimming removes "not" and the spaces after it.
				// Example: "not open" becomes a negated pattern for "open".
				filter = filter.substring(3).trim();
				not = true;
			}

			// After stripping, one-character patterns are refused and null is returned. Example:
			// "!a" leaves "a".
			if (filter.length() >= 2)
			{
				f2 = new PatternFilter(filter, not);
			}
		}
		return f2;
	}

	public static class CreatedAtComparator implements Comparator<Shooter>, Serializable
	{
		@Override
		public int compare(Shooter sh1, Shooter sh2)
		{
			// The per-shooter comparison is delegated to compareNullable on the createdAt strings.
			return StringUtils.compareNullable(sh1.createdAt, sh2.createdAt);
		}
	}

	public static final Comparator<Shooter> byShuffleKey = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// A null shooter counts as key -1. Comparing with < and == instead of subtracting
			// keeps the sign right for random keys near the int limits.
			int k1 = (sh1 == null) ? -1 : sh1.shuffleKey;
			int k2 = (sh2 == null) ? -1 : sh2.shuffleKey;
			return (k1 < k2) ? -1 : ((k1 == k2) ? 0 : 1);
		}
	};

	public static final Comparator<Shooter> bySortOrder = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int k1 = (sh1 == null) ? -1 : sh1.sortOrder;
			int k2 = (sh2 == null) ? -1 : sh2.sortOrder;
			return (k1 < k2) ? -1 : ((k1 == k2) ? 0 : 1);
		}
	};

	public static final Comparator<Shooter> byName = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// Name must be non-null on both sides; the comparison is case-sensitive.
			return sh1.name.compareTo(sh2.name);
		}
	};

	public static final Comparator<Shooter> byNameThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = sh1.name.compareTo(sh2.name);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byClassDesc = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// The arguments are swapped, so the order is descending.
			return StringUtils.compareNullable(sh2.classification, sh1.classification);
		}
	};

	public static final Comparator<Shooter> byClassDescThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = StringUtils.compareNullable(sh2.classification, sh1.classification);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byDivision = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			String div1 = sh1.name;
			if (StringUtils.isBlank(div1))
			{
				// Blank division names sort as "_". In case-sensitive order that is after names
				// starting with an uppercase letter and before lowercase ones: "Open" < "_" <
				// "open".
				div1 = "_";
			}

			String div2 = sh2.name;
			if (StringUtils.isBlank(div2))
			{
				div2 = "_";
			}

			return div1.compareTo(div2);
		}
	};

	public static final Comparator<Shooter> byDivisionThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = byDivision.compare(sh1, sh2);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byCountry = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			String country1 = sh1.country;
			if (StringUtils.isBlank(country1))
			{
				country1 = "_";
			}

			String country2 = sh2.country;
			if (StringUtils.isBlank(country2))
			{
				country2 = "_";
			}

			return country1.compareTo(country2);
		}
	};

	public static final Comparator<Shooter> byCountryThenState = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// Country decides first; state, with blanks as "_", breaks ties only within the same
			// country.
			int result = byCountry.compare(sh1, sh2);
			if (result != 0)
			{
				return result;
			}

			String state1 = sh1.state;
			if (StringUtils.isBlank(state1))
			{
				state1 = "_";
			}

			String state2 = sh2.state;
			if (StringUtils.isBlank(state2))
			{
				state2 = "_";
			}

			return state1.compareTo(state2);
		}
	};

	public static final Comparator<Shooter> byCountryThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = byCountry.compare(sh1, sh2);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byCountryStateThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = byCountryThenState.compare(sh1, sh2);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> bySquad = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			return NumberFormatter.compareInts(sh1.squad, sh2.squad);
		}
	};

	public static final Comparator<Shooter> bySquadThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = NumberFormatter.compareInts(sh1.squad, sh2.squad);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byLastFirst = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = sh1.lastName.compareToIgnoreCase(sh2.lastName);
			return (result == 0) ? sh1.firstName.compareToIgnoreCase(sh2.firstName) : result;
		}
	};

	public static final Comparator<Shooter> byFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			int result = sh1.firstName.compareToIgnoreCase(sh2.firstName);
			return (result == 0) ? sh1.lastName.compareToIgnoreCase(sh2.lastName) : result;
		}
	};

	public static final Comparator<Shooter> byAltNameThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// The alt name is used only when both shooters have one; otherwise the order falls
			// back to first then last name.
			String altName1 = sh1.altName;
			if ((altName1 != null))
			{
				String altName2 = sh2.altName;
				if ((altName2 != null))
				{
					return altName1.compareToIgnoreCase(altName2);
				}
			}

			int result = sh1.firstName.compareToIgnoreCase(sh2.firstName);
			return (result == 0) ? sh1.lastName.compareToIgnoreCase(sh2.lastName) : result;
		}
	};

	public static final Comparator<Shooter> byPlaceDesc = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			// Swapped arguments give descending place, so an unset -1 sorts after every real
			// place.
			int result = NumberFormatter.compareInts(sh2.place, sh1.place);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static final Comparator<Shooter> byCreatedAt = new CreatedAtComparator();

	public static final Comparator<Shooter> byMemberIdThenFirstLast = new Comparator<Shooter>()
	{
		public int compare(Shooter sh1, Shooter sh2)
		{
			String memberId1 = sh1 == null ? null : sh1.memberId;
			String memberId2 = sh2 == null ? null : sh2.memberId;
			// Member ids sort descending through the swapped arguments; equal ids fall back to
			// first then last name.
			int result = StringUtils.compareNullable(memberId2, memberId1);
			return (result == 0) ? byFirstLast.compare(sh1, sh2) : result;
		}
	};

	public static class StageComparator implements Comparator<Shooter>
	{
		public final Stage stage;
		public final Comparator<Shooter> fallbackComparator;

		public StageComparator(Stage stage, Comparator<Shooter> fallbackComparator)
		{
			this.stage = stage;
			this.fallbackComparator = fallbackComparator;
		}

		@Override
		public int compare(Shooter sh1, Shooter sh2)
		{
			// Without a stage the fallback order is used for every pair.
			if (this.stage == null)
			{
				return fallbackComparator.compare(sh1, sh2);
			}

			StageResult r1 = this.stage.getScorecard(sh1.getKey());
			StageResult r2 = this.stage.getScorecard(sh2.getKey());
			if (r1 == null)
			{
				// Shooters without a scorecard come first, ordered among themselves by the
				// fallback comparator.
				return (r2 == null) ? fallbackComparator.compare(sh1, sh2) : -1;
			}
			else
			{
				// Scored pairs sort by scorecard uid in descending order, through the swapped
				// arguments.
				return (r2 == null) ? 1 : StringUtils.compareNullable(r2.uid, r1.uid);
			}
		}
	}

	public static class ScoringComparator implements Comparator<Shooter>
	{
		public final Match match;
		public final Stage stage;

		// comparator used to order competitors by rank on a specific stage
		public ScoringComparator(Match match, Stage stage)
		{
			this.match = match;
			this.stage = stage;
		}

		@Override
		public int compare(Shooter sh1, Shooter sh2)
		{
			StageResult r1 = null;
			StageResult r2 = null;
			if (this.stage != null)
			{
				r1 = this.stage.getScorecard(sh1.getKey());
				r2 = this.stage.getScorecard(sh2.getKey());
			}

			// Missing cards and any disqualification count as hit factor 0, which sends them to
			// the unscored ranking below.
			double hf1 = (r1 == null || r1.disqualified || sh1.disqualifiedFlag) ? 0 : r1.hitFactor;
			double hf2 = (r2 == null || r2.disqualified || sh2.disqualifiedFlag) ? 0 : r2.hitFactor;

			// neither scored: completed first, then disqualified, then the rest
			if ((hf1 == 0) && (hf2 == 0))
			{
				// Ranks: 1 completed, 2 disqualified, 3 anything else. Example: a disqualified
				// shooter (2) sorts ahead of one with no card (3).
				double n1 = (sh1.disqualifiedFlag) ? 2 : ((r1 != null && r1.completionState == 1) ? 1 : 3);
				double n2 = (sh2.disqualifiedFlag) ? 2 : ((r2 != null && r2.completionState == 1) ? 1 : 3);
				return Double.compare(n1, n2);
			}

			Match.MatchType type = this.match.type;
			if ((type == Match.MatchType.USPSA_Pistol) || (type == Match.MatchType.PRS) ||
				(type == Match.MatchType.NRA) || (type == Match.MatchType.PROAM))
			{
				// These types rank by hit factor, highest first. Example: 5.2 against 4.8 gives
				// compare 1, negated to -1, so the 5.2 shooter comes first.
				return Double.compare(hf1, hf2) * -1;
			}

			// The other types rank completed cards by ascending timeValue, with unfinished or
			// missing cards last.
			boolean isForfeit1 = (r1 == null || r1.completionState != 1);
			boolean isForfeit2 = (r2 == null || r2.completionState != 1);
			if (isForfeit1)
			{
				return (isForfeit2) ? 0 : 1;
			}
			else
			{
				return (isForfeit2) ? -1 : Double.compare(r1.timeValue, r2.timeValue);
			}
		}
	}

	public static class StageOrderComparator implements Comparator<Shooter>
	{
		public final Stage stage;

		public StageOrderComparator(Stage stage)
		{
			this.stage = stage;
		}

		@Override
		public int compare(Shooter sh1, Shooter sh2)
		{
			StageResult r1 = null;
			StageResult r2 = null;
			if (this.stage != null)
			{
				r1 = this.stage.getScorecard(sh1.getKey());
				r2 = this.stage.getScorecard(sh2.getKey());
			}

			// Same time ordering as the non-hit-factor branch of ScoringComparator, without the
			// hit factor step.
			boolean isForfeit1 = (r1 == null || r1.completionState != 1);
			boolean isForfeit2 = (r2 == null || r2.completionState != 1);
			if (isForfeit1)
			{
				return (isForfeit2) ? 0 : 1;
			}
			else
			{
				return (isForfeit2) ? -1 : Double.compare(r1.timeValue, r2.timeValue);
			}
		}
	}

	// sums the ten counts of countsFor over all stages

	public int[] sumCounts(List<Stage> stages, Match match)
	{
		int total0 = 0;
		int total1 = 0;
		int total2 = 0;
		int total3 = 0;
		int total4 = 0;
		int total5 = 0;
		int total6 = 0;
		int total7 = 0;
		int total8 = 0;
		int total9 = 0;
		// The result has ten slots, each the sum of the same slot from countsFor over all the
		// stages given.
		for (int i = 0; i < stages.size(); i++)
		{
			int[] counts = countsFor(stages.get(i), match);
			total0 += counts[0];
			total1 += counts[1];
			total2 += counts[2];
			total3 += counts[3];
			total4 += counts[4];
			total5 += counts[5];
			total6 += counts[6];
			total7 += counts[7];
			total8 += counts[8];
			total9 += counts[9];
		}

		return new int[]{ total0, total1, total2, total3, total4, total5, total6, total7, total8, total9 };
	}

	// counts for one stage: completed (or disqualified), edits, warnings, penalties, dnf, signed, signed by RO,
	// tagged, disqualified, procedurals
	public int[] countsFor(Stage stage, Match match)
	{
		int sedits = 0;
		if (stage != null)
		{
			// The scorecard is found by getKey, which may compute and cache this shooter's key.
			StageResult result = stage.getScorecard(this.getKey());
			if (result != null)
			{
				if (result.hasTags())
				{
					sedits = 1;
				}

				// Slot 1 receives whatever countCompleted returns, not a 0/1 flag.
				int edits = result.countCompleted();
				int warn = result.disqualified ? 1 : 0;
				// A disqualified shooter gets 0 here, and the return below adds 1, so disqualified
				// shooters count as completed on every stage.
				int count = (!this.disqualifiedFlag && (result.completionState == 1)) ? 1 : 0;
				int pen = result.apenValue > 0 ? 1 : 0;
				int procg = result.procedurals > 0 ? 1 : 0;
				int tag = 0;
				// Field counts are split by the match's field index; a nonzero second part sets
				// the slot 2 flag to 1.
				int[] c = result.fieldCounts != null ? result.splitByScoring(match.fieldIndex, result.fieldCounts) : null;
				if ((c != null) && (c[1] > 0))
				{
					tag = 1;
				}

				// hits on scored zones are added to the warnings count
				if ((match.penalties != null) && (result.zoneHits != null))
				{
					// The loop stops at the shorter of the penalty list and the zone hit array.
					// Example: flag 1 plus hits 2 and 1 on two warning zones gives slot 2 a value
					// of 4.
					for (int i = 0; (i < match.penalties.size()) && (i < result.zoneHits.length); i++)
					{
						if (match.penalties.get(i).warning)
						{
							int n = result.zoneHits[i];
							if (n > 0)
							{
								tag += n;
							}
						}
					}
				}

				// The presence of an "ss" or "rs" field, whatever its value, marks the card as
				// signed.
				int signedInt = (result.getFieldValue("ss") != null) ? 1 : 0;
				int signedROInt = (result.getFieldValue("rs") != null) ? 1 : 0;
				return new int[]{ this.disqualifiedFlag ? count + 1 : count, edits, tag, pen, warn, signedInt, signedROInt, sedits, this.disqualifiedFlag ? 1 : 0, procg };
			}
		}

		// With no stage or no scorecard, a disqualified shooter still gets 1 in slots 0 and 8, so
		// the incomplete and signed checks treat the stage as done.
		return new int[]{ this.disqualifiedFlag ? 1 : 0, 0, 0, 0, 0, 0, 0, sedits, this.disqualifiedFlag ? 1 : 0, 0 };
	}
}
