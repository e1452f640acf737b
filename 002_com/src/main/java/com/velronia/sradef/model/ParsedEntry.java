/*
 * Parses one text line into an entry's key, type, region, label, category and enabled flag, and
 * sets valid to show whether parsing succeeded. The constructor drops the first five characters,
 * splits the rest and requires exactly six tokens, read in order by position. A line that is too
 * short, a wrong token count, a blank key or a non-blank region lacking a fixed substring logs an
 * error and leaves valid false. Owner and links are not parsed; only their setters fill them.
 */
package com.velronia.sradef.model;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import unnamed.StringDecoder;

public class ParsedEntry {

    private String key;
    private String region;
    private String label;
    private String type;
    private String category;
    private String owner;
    private List<Link> links;
    /**
     * Stays false on every early return, so callers should check isValid before trusting the
     * fields.
     */
    private boolean valid=false;
    private boolean enabled;

    /**
     * Parses six fields that follow a five-character prefix of the line.
     */
    public ParsedEntry(String line) {
        // A line of five characters or fewer has nothing after the prefix and is rejected.
        if (line.length() > 5) {
            String tokens[] = line.substring(5).split("");

            if (tokens.length == 6) {

                // position advances in step with i, so each token index maps to exactly one field.
                int position = 0;

                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];

                    if (position == 0) {
                        key=token;

                        if (key==null || key.equals("")) {
                            LoggingFW.log(40000, this, StringDecoder.decode(""));
                            // Returning here leaves fields parsed so far set, while valid stays
                            // false.
                            valid=false;
                            return;
                        }
                    }
                    else if (position == 1) {
                        type=token;
                    }
                    else if (position == 2) {
                        region=token;

                        // A region that is blank after trimming is accepted; otherwise it must
                        // contain a fixed substring.
                        if (!region.trim().equals("") && region.indexOf(StringDecoder.decode(""))==-1) {
                            LoggingFW.log(40000, this, StringDecoder.decode(""));
                            valid=false;
                            return;
                        }
                    }
                    else if (position == 3) {
                        label = token;
                    }
                    else if (position == 4) {
                        category = token;
                    }
                    else if (position == 5) {
                        try {
                        // Boolean.parseBoolean gives true only for "true" in any letter case and
                        // false for any other text.
                        enabled = Boolean.parseBoolean(token);
                        }
                        catch (Exception e) {
                            LoggingFW.log(40000, this, StringDecoder.decode("")+token, e);
                            valid=false;
                            return;
                        }


                    }
                    position++;
                }

                // Reached only after all six tokens pass their checks.
                valid=true;

            }
            else {
                // Any token count other than six rejects the whole line and logs it.
                LoggingFW.log(40000, this, StringDecoder.decode("")+line);
                valid=false;
            }
        }
        else {
            LoggingFW.log(40000, this, StringDecoder.decode("")+line);
            valid=false;
        }
    }

    public String getKey() {
        return key;
    }

    public String getRegion() {
        return region;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public List<Link> getLinks() {
        return links;
    }

    public boolean isValid() {
        return valid;
    }

    public String getCategory() {

        return category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setType(String type) {
        this.type = type;
    }
}
