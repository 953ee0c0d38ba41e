package com.takusemba.gmailnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MethodTest {
    private final Method method = new Method();

    private static String show(Person... people) {
        StringBuilder s = new StringBuilder();
        for (Person p : people) {
            s.append(p.getName()).append('=').append(p.getEmail()).append(';');
        }
        return s.toString();
    }

    private static String show(ArrayList<Person> list) {
        return show(list.toArray(new Person[0]));
    }

    private static ArrayList<Person> people(int count) {
        ArrayList<Person> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new Person("p" + i, i + "@x"));
        }
        return list;
    }

    @Test
    public void divideNameEmailSplitsTheFourSenderForms() {
        assertEquals("Ann Lee=ann@x;", show(method.DivideNameEmail("Ann Lee <ann@x>")));
        assertEquals("Ann Lee=ann@x;", show(method.DivideNameEmail("\"Ann Lee\" <ann@x>")));
        assertEquals("no name=ann@x;", show(method.DivideNameEmail("<ann@x>")));
        assertEquals("no name=ann@x;", show(method.DivideNameEmail("ann@x")));
    }

    @Test
    public void addPersonKeepsOneEntryPerEmailAndFlagsADuplicate() {
        ArrayList<Person> list = method.AddPerson(new Person("A", "a@x"), null, Device.pref());
        assertFalse(Device.pref().getBoolean("bool", true));
        list = method.AddPerson(new Person("Other", "a@x"), list, Device.pref());
        assertTrue(Device.pref().getBoolean("bool", false));
        list = method.AddPerson(new Person("A", "A@x"), list, Device.pref());
        assertEquals("A=a@x;A=A@x;", show(list));
        assertEquals(100, method.AddPerson(new Person("new", "new@x"), people(100), Device.pref()).size());
    }

    @Test
    public void addPersonListAddsOnlyNewEmails() {
        ArrayList<Person> list = method.AddPersonArrayList(people(2), new ArrayList<>(Arrays.asList(new Person("B", "1@x"))));
        assertEquals("B=1@x;p0=0@x;", show(list));
    }

    @Test
    public void removePersonRemovesTheFirstEntryWithThatEmail() {
        ArrayList<Person> list = people(3);
        list.add(new Person("again", "1@x"));
        assertEquals("p0=0@x;p2=2@x;again=1@x;", show(method.RemovePerson(new Person("x", "1@x"), list)));
    }

    @Test
    public void checkQueryMatchesNameOrEmail() {
        ArrayList<Person> list = new ArrayList<>(Arrays.asList(new Person("Ann", "a@home"), new Person("Bo", "bo@work")));
        assertEquals("Ann=a@home;", show(method.CheckQuery("ann", list)));
        assertEquals("Bo=bo@work;", show(method.CheckQuery("work", list)));
        assertEquals("", show(method.CheckQuery("ANN", list)));
    }

    @Test
    public void capsKeepOneHundredDroppingAtTheFrontOrTheBack() {
        assertEquals("p3", method.CheckSize100_Person(people(103)).get(0).getName());
        ArrayList<Person> front = method.CheckSize100_Person_Front(people(103));
        assertEquals("p0", front.get(0).getName());
        assertEquals("p99", front.get(99).getName());
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            ids.add("id" + i);
        }
        assertEquals("id1", method.CheckSize100_String(new ArrayList<>(ids)).get(0));
        assertEquals("id99", method.CheckSize100_String_Front(new ArrayList<>(ids)).get(99));
    }

    @Test
    public void addToFrontKeepsTheOrderOfTheNewIds() {
        ArrayList<String> list = method.AddToFront(new ArrayList<>(Arrays.asList("a", "b")), new ArrayList<>(Arrays.asList("c")));
        assertEquals(Arrays.asList("a", "b", "c"), list);
    }
}
