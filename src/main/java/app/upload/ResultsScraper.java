/*
 * Scrapes the HTML pages of a results submission site and posts filled-in forms back to it, with
 * each boolean drill flag choosing between two parallel page families. getRegions reads the region
 * choices, getMatchList posts a region and turns the listed matches into Record objects,
 * getFormFields flattens one match's info table and inputs into a FormField list, and submitForm
 * posts that list's inputs back. Every request goes through executeDocument, which parses only
 * status-200 responses and otherwise returns null. The other methods turn that null into an
 * IOException, except getRegions, which returns an empty map.
 */
package app.upload;

import app.util.IoUtils;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.model.Record;

public class ResultsScraper {

	/**
	 * Display labels for visible inputs, used in place of the text read from the page; the plain
	 * and "pm"-prefixed names map to the same labels.
	 */
	public static final Map<String, String> fieldLabels = new HashMap<String, String>();

	static {
		fieldLabels.put("subName", "Submitter Name");
		fieldLabels.put("subEmail", "Submitter Email");
		fieldLabels.put("pmSubName", "Submitter Name");
		fieldLabels.put("pmSubEmail", "Submitter Email");
	}

	/**
	 * The no-cache headers ask the server and any cache in between to return a fresh page on every
	 * GET.
	 */
	public static Document fetchDocument(String urlString) throws IOException {
		Request request = new Request.Builder().url(urlString).get()
				.header("Cache-Control", "no-cache, no-store, must-revalidate")
				.header("Pragma", "no-cache")
				.header("Expires", "0").build();
		return executeDocument(request);
	}
	
	/**
	 * The body is copied fully into memory before parsing so that the stream and response can be
	 * closed in the finally block on every path. It is parsed as UTF-8 against a fixed base URI so
	 * relative links resolve. Any status other than 200 yields null rather than an exception.
	 */
	public static Document executeDocument(Request request) throws IOException {
		Response response = null;
		InputStream in = null;
		try {
			response = IxvoliaClient.getClient().newCall(request).execute();
			if (response.code() == 200) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				in = response.body().byteStream();
				IoUtils.copyStream(in, baos);
				byte[] data = baos.toByteArray();
				return Jsoup.parse(new ByteArrayInputStream(data), "utf-8", "https://legacy.ipsc.org/results/submitMatchnew.php");
			}
			return null;
		} finally {
			IoUtils.closeBoth(in, response);
		}
	}

	/**
	 * One row of a flattened form. HEADER_KIND rows carry a label and value for display and have a
	 * null name; INPUT_KIND rows carry the name and value that submitForm posts. The kind
	 * constants are non-final statics compared by value.
	 */
	public static class FormField {
		public static int  HEADER_KIND = 1;
		public static int  INPUT_KIND  = 2;
    	public int kind;
    	public String label;
    	public String name;
    	public String value;
    	public boolean hidden;
    	
    	public FormField(int kind, String label, String name, String value, boolean hidden) {
			this.kind = kind;
			this.label = label;
			this.name = name;
			this.value = value;
			this.hidden = hidden;
		}
    }
	
    public static ArrayList<FormField> getFormFields(String id, boolean isMathDrill) throws IOException {
        Document doc = fetchDocument((isMathDrill
                        ? "https://legacy.ipsc.org/results/submathdrnew.php"
                        : "https://legacy.ipsc.org/results/subPostMatchnew.php")
                        + "?ref=" + id);
        if (doc == null) throw new IOException("Unable to get match form");

        // Results hold header rows from the match info table first, then one or more entries per
        // input in document order.
        ArrayList<FormField> results = new ArrayList<FormField>();

        Element tbl  = null;
        // The first table with a cell containing "Match Name" is used. Each of its rows needs at
        // least two cells, or child(1) throws.
        for( Element el : doc.select("table") ) {
            if (!el.select("td:contains(Match Name)").isEmpty()) {
                tbl = el;
                break;
            }
        }
        if (tbl == null) throw new IOException("Unable to get match info");
        for( Element tr : tbl.select("tr") ) {
            String label = tr.child(0).text().trim();
            String value = tr.child(1).text().trim();
            // Colons are stripped from labels, so "Match Name:" becomes "Match Name".
            FormField field = new FormField(FormField.HEADER_KIND, label.replaceAll(":", ""), null, value, false);
            results.add(field);
        }
        for( Element el : doc.select(isMathDrill ?
    			"form[action*=submathdrnew.php] input" :
    			"form input" ))
        {
        	String name = el.attr("name");
            String value = el.attr("value");
            String type = el.attr("type");
            // Submit and reset buttons are kept as hidden inputs so their name and value are
            // posted back, provided the value is non-blank.
            if ("submit".equalsIgnoreCase(type) || "reset".equalsIgnoreCase(type)) {
            	FormField field = new FormField(FormField.INPUT_KIND, null, name, value, true);
            	results.add(field);
            } else if (name.endsWith("_1")) {
            	// the label for this group sits in the first cell of the preceding row
        		Element ptr = el.parent().parent();
        		// ptr is taken as the row holding the input (input, then cell, then row), and the
        		// label comes from the row just before it.
        		Integer prevIndex = ptr.elementSiblingIndex();
        		String label = ptr.parent().child(prevIndex - 1).child(0).text().trim();
        		FormField headerField = new FormField(FormField.HEADER_KIND, label.replaceAll(":", ""), null, null, false);
        		results.add(headerField);
        		// An input such as "div_1" expands into a header, a "Region" input named "div_reg"
        		// and the original input labelled "1", both seeded with the page's value.
        		FormField regField = new FormField(FormField.INPUT_KIND, "Region", name.replaceAll("_1", "_reg"), value, false);
        		results.add(regField);
        		FormField distField = new FormField(FormField.INPUT_KIND, "1", name, value, false);
        		results.add(distField);
            } else {
            	// Hidden inputs get a null label. Visible ones use fieldLabels first, otherwise
            	// the first cell of the enclosing row.
            	boolean hidden = "hidden".equalsIgnoreCase(type);
            	String label = null;
            	if (!hidden) {
	            	label = fieldLabels.get(name);
	            	if (label == null) {
	            		label = el.parent().parent().child(0).text().trim().replaceAll(":", "");
	            	}
            	}
            	FormField field = new FormField(FormField.INPUT_KIND, label, name, value, hidden);
            	results.add(field);
            }
        }
        return results;
    }

    /**
     * Each row linking to a per-match form becomes a Record, and the row must have at least five
     * cells: code, level, name, date, location. The date text is kept unparsed as sortKey, and
     * level "3" with location "X" gives source "L3; X".
     */
    public static ArrayList<Record> getMatchList(String conf, boolean isDrill) throws IOException {
        Document doc = executeDocument(new Request.Builder().url(isDrill
                        ? "https://legacy.ipsc.org/results/submitMatchnew.php"
                        : "https://legacy.ipsc.org/results/postMatchnew.php")
                .post(new FormBody.Builder().add("region", conf).add("submit", "Submit").build())
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
				.header("Pragma", "no-cache")
				.header("Expires", "0").build());
        if (doc == null) throw new IOException("Unable to get match list");

        ArrayList<Record> results = new ArrayList<Record>();
        for( Element tr: doc.select( isDrill ?
                "tr:has(td a[href^=submathdrnew.php?])" :
                "tr:has(td a[href^=subPostMatchnew.php?])" ))
        {
            Elements td = tr.select("td");
            String code = td.get(0).text().trim();
            String level = td.get(1).text().trim();
            String name = td.get(2).text().trim();
            String date = td.get(3).text().trim();
            String location = td.get(4).text().trim();
            Record m = new Record();
            m.code = code;
            m.name = name;
            m.sortKey = date;
            m.source = "L" + level + "; " + location;
            results.add(m);
        }
        return results;
    }

    public static LinkedHashMap<String, String> getRegions() throws IOException {
        Document doc = fetchDocument("https://legacy.ipsc.org/results/submitMatchnew.php");
        LinkedHashMap<String, String> results = new LinkedHashMap<String, String>();
        if (doc != null) {
	        // The LinkedHashMap keeps options in page order, mapping value to visible text. The
	        // "none" placeholder is skipped, and a repeated value overwrites the text but keeps
	        // its first position.
	        for( Element opt : doc.select("select[name=region] option") ) {
	            String code = opt.attr("value");
	            if (!"none".equalsIgnoreCase(code))
	            	results.put(code, opt.text());
	        }
        }
        return results;
    }

    public static Document submitForm(ArrayList<FormField> form, boolean isMathDrill) throws IOException {
        FormBody.Builder data = new FormBody.Builder();
        for( FormField field : form ) {
        	// Only INPUT_KIND rows with non-blank values are posted, so header rows are dropped
        	// and a cleared field is left out rather than sent empty.
        	if (field.kind == FormField.INPUT_KIND && !StringUtils.isBlank(field.value)) {
	           data.add(field.name, field.value);
        	}
        }
        Document doc = executeDocument(new Request.Builder().url(isMathDrill
                        ? "https://legacy.ipsc.org/results/submathdrnew.php"
                        : "https://legacy.ipsc.org/results/subPostMatchnew.php")
                .post(data.build())
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
				.header("Pragma", "no-cache")
				.header("Expires", "0").build());
        if (doc == null) throw new IOException("Unable to submit match");
        // The response page is returned for the caller to inspect; a non-200 reply has already
        // become an IOException.
        return doc;
    }

}
