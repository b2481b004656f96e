/*
 * Reads and writes one catalog row as eight text fields. fromCsvLine walks the characters with a
 * quoted flag and splits on commas outside quotes. toCsvLine quotes only fields that hold a comma
 * or a quote. A field without line breaks survives the round trip, except that null becomes an
 * empty string.
 */
package com.selrino.storyfinding;

import java.util.ArrayList;

/**
 * One row of the story catalog CSV (asset storylists/story_download_list_starter0.csv): the
 * columns of HEADER, in that order. A field holding a comma or a quote is quoted, with quotes
 * doubled.
 */
public class StoryCsvEntry {
    public static final String HEADER = "id,title,author,language,description,fileName,hash,matureRating";

    public String id = "";
    public String title = "";
    public String author = "";
    public String language = "";
    public String description = "";
    public String fileName = "";
    public String hash = "";
    public int matureRating = 0;

    public String getStoryName() {
        return title;
    }

    /**
     * Takes one physical line, so fields can't span lines. Missing trailing fields become empty
     * and fields past eight are ignored. A non-numeric matureRating throws NumberFormatException.
     */
    public static StoryCsvEntry fromCsvLine(String line) {
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                // A doubled quote inside quotes is one literal quote: "say ""hi"", ok" gives: say
                // "hi", ok.
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"') {
                // A quote in the middle of an unquoted field also opens quoting: ab"c,d" parses as
                // the single field abc,d.
                quoted = true;
            } else if (ch == ',') {
                fields.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        // The field after the last comma is added here, so "a," yields "a" and "".
        fields.add(cur.toString());
        while (fields.size() < 8) {
            fields.add("");
        }
        StoryCsvEntry entry = new StoryCsvEntry();
        entry.id = fields.get(0);
        entry.title = fields.get(1);
        entry.author = fields.get(2);
        entry.language = fields.get(3);
        entry.description = fields.get(4);
        entry.fileName = fields.get(5);
        entry.hash = fields.get(6);
        entry.matureRating = fields.get(7).trim().isEmpty() ? 0 : Integer.parseInt(fields.get(7).trim());
        return entry;
    }

    public String toCsvLine() {
        String[] fields = {id, title, author, language, description, fileName, hash, String.valueOf(matureRating)};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            String value = fields[i] == null ? "" : fields[i];
            // For example, a title of A, B is written as "A, B".
            if (value.contains(",") || value.contains("\"")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            out.append(value);
        }
        return out.toString();
    }
}
