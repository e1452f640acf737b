/*
 * Holds a link's title, href and list position, given either directly or extracted from a content
 * string. The parsing constructor runs two regular expression searches over the content, one for
 * the href and one for the title.
 */
package com.velronia.sradef.model;

import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class Link {

    private String title;
    private String href;
    private int position;

    public Link(String title, String href, int position) {
        this.title = title;
        this.href = href;
        this.position = position;
    }

    /**
     * A field whose pattern does not match stays null.
     */
    public Link(int position, String content) {

        this.position = position;
        parseFields(content);
    }

    private void parseFields(String input) {

        int openAnchor=-1;

        int closeBrackets=-1;

        List<RegexMatch> matches = new ArrayList();

        RegexUtils.findAll(input, StringDecoder.decode(""), matches);
        // Takes group 1 only when exactly one match is found and it reports more than one group;
        // zero or several matches leave href unset.
        if (matches.size() == 1 && matches.get(0).getGroupCount() > 1) {
            href=matches.get(0).getGroup(1);
        }


        List<RegexMatch> matches2 = new ArrayList();

        RegexUtils.findAll(input, StringDecoder.decode(""), matches2);
        // Same single-match rule as for href, applied to the title.
        if (matches2.size() == 1 && matches2.get(0).getGroupCount() > 1) {
            title=matches2.get(0).getGroup(1);
        }
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }



    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
