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

    public static StoryCsvEntry fromCsvLine(String line) {
        ArrayList<String> f = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                f.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        f.add(cur.toString());
        while (f.size() < 8) {
            f.add("");
        }
        StoryCsvEntry e = new StoryCsvEntry();
        e.id = f.get(0);
        e.title = f.get(1);
        e.author = f.get(2);
        e.language = f.get(3);
        e.description = f.get(4);
        e.fileName = f.get(5);
        e.hash = f.get(6);
        e.matureRating = f.get(7).trim().isEmpty() ? 0 : Integer.parseInt(f.get(7).trim());
        return e;
    }

    public String toCsvLine() {
        String[] f = {id, title, author, language, description, fileName, hash, String.valueOf(matureRating)};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            String v = f[i] == null ? "" : f[i];
            if (v.contains(",") || v.contains("\"")) {
                v = "\"" + v.replace("\"", "\"\"") + "\"";
            }
            out.append(v);
        }
        return out.toString();
    }
}
