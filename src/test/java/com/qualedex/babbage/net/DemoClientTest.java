/*
 * Checks the demo client against the demo data source and a fresh datastore. Signing in, loading
 * subjects and loading forms must happen in that order, because each step reads what the previous
 * one stored on the user or subject.
 */
package com.qualedex.babbage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.FileBlobUtility;
import com.qualedex.naga.AppTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DemoClientTest {
    /**
     * Rounds the gap between now and the date to whole minutes, so the few milliseconds between
     * when the client sets a time and when the test reads it don't matter. A date that lies in the
     * past gives a negative count: 50 minutes ago gives -50.
     */
    private static long minutesFromNow(Date date) {
        return Math.round((date.getTime() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void demoFormsAreSetUpAsTheirNamesSay() throws Exception {
        Datastore datastore = DatastoreFactory.create();
        DemoDataSource source = new DemoDataSource();
        source.setContext(RuntimeEnvironment.getApplication());
        DemoClient client = new DemoClient(source, new FileBlobUtility());
        User user = client.login(datastore, "demo", "Demo1234");
        // Subjects are loaded onto the user that login returned; the first subject is the one
        // whose forms are checked below.
        client.loadSubjects(user);
        Subject subject = user.getSubjects().get(0);
        Map<String, Form> forms = new HashMap<String, Form>();
        for (Form form : client.loadForms(subject)) {
            forms.put(form.getFormOID(), form);
        }

        assertEquals(10, minutesFromNow(forms.get("BRISTOL_DEMO_NEAR_DUE").getCloseAt()));
        assertEquals(32 * 60, minutesFromNow(forms.get("BRISTOL_DEMO_EXPIRING_FUTURE").getCloseAt()));
        assertTrue(forms.get("BRISTOL_DEMO_INCOMPLETE").canResume());
        Form anytime = forms.get("ANYTIME_COMPLETED_WITHIN_HR");
        assertNull(anytime.getCompletedAt());
        assertEquals(-50, minutesFromNow(anytime.getMostRecentAnytimeCompletion().getCompletedAt()));
        // The completed and available counts are read back from the datastore that login was
        // given, so loading forms has also stored them there.
        assertEquals(3, datastore.getCompletedFormsForSubject(subject.getID()).size());
        assertEquals(8, datastore.getAvailableFormsForSubject(subject.getID()).size());

        // Syncing the latest anytime completion removes it from the datastore's completed forms,
        // which leaves two.
        client.syncForm(anytime.getMostRecentAnytimeCompletion());
        assertEquals(2, datastore.getCompletedForms().size());
    }

    @Test
    public void aNewClientLoadsTheSubjectsOfTheSignedInUser() throws Exception {
        DemoDataSource source = new DemoDataSource();
        source.setContext(RuntimeEnvironment.getApplication());
        // One client signs in and a second, new client loads the subjects. Loading therefore
        // relies only on the user and the shared source, not on state kept by the client that
        // signed in.
        User user = new DemoClient(source, new FileBlobUtility()).login(DatastoreFactory.create(), "demo", "Demo1234");
        new DemoClient(source, new FileBlobUtility()).loadSubjects(user);
        assertEquals(1, user.getSubjects().size());
    }
}
