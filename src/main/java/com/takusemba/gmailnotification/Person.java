package com.takusemba.gmailnotification;

import java.util.Comparator;

/**
 * A saved person or a mail sender. Plain fields, so Gson stores lists of it in the "pref"
 * preferences. id, subject and body are set only for the mail a notification is made from.
 */
public class Person {
    private String name;
    private String email;
    private boolean selected;
    private String id;
    private String subject;
    private String body;

    public Person(String name) {
        this.name = name;
    }

    public Person(String name, String email) {
        this(name, email, false);
    }

    public Person(String name, String email, boolean selected) {
        this.name = name;
        this.email = email;
        this.selected = selected;
    }

    public static Comparator<Person> NameComparator = new Comparator<Person>() {
        @Override
        public int compare(Person p1, Person p2) {
            return p1.getName().compareTo(p2.getName());
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
