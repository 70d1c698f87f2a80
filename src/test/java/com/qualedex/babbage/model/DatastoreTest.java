/*
 * Robolectric tests of the Datastore model as the app uses it. A user and its role assignments are
 * imported through DataConverter, then checked through a second store, a reinitialized library, a
 * nuke, study configurations, subject data and an oversized file. A dynamic proxy implements the
 * converter's listener and records each callback with its first argument into events, which
 * several tests compare as a string.
 */
package com.qualedex.babbage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.internal.DataConverter;
import com.qualedex.babbage.model.internal.PSVException;
import com.qualedex.babbage.net.Client;
import com.qualedex.naga.AppTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DatastoreTest {
    /**
     * Two studies with one subject each; FormTest reuses this text, so its subject comes from the
     * first study.
     */
    static final String STUDIES = "{\"studies\":[{\"uuid\":\"s1\",\"name\":\"Sleep\",\"subjects\":[{\"uuid\":\"a\"}]},"
            + "{\"uuid\":\"s2\",\"name\":\"Pain\",\"subjects\":[{\"uuid\":\"b\"}]}]}";
    /**
     * Filled by the proxy listener in call order; each test starts with it empty because JUnit
     * builds a new instance per test.
     */
    private final List<String> events = new ArrayList<String>();
    private Datastore datastore;

    @Before
    public void setUp() {
        datastore = DatastoreFactory.create();
    }

    /** A converter whose listener records the events by name and argument. */
    private DataConverter converter() {
        DataConverter converter = new DataConverter(datastore);
        converter.setListener((DataConverter.DataConverterListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DataConverter.DataConverterListener.class},
                (proxy, method, args) -> {
                    // Methods without arguments are recorded by name alone, as
                    // onCRFVersionDidChange is below.
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        return converter;
    }

    /**
     * Imports the same user uuid each time, so repeated calls update that user rather than add
     * another, which the re-import checks rely on.
     */
    private User importAlice(String studies) throws Exception {
        DataConverter converter = converter();
        try {
            User user = converter.importUser("{\"uuid\":\"u1\",\"name\":\"alice\"}");
            converter.importRoleAssignments(studies, user);
            return user;
        } finally {
            // Disposed in finally, so a failed import does not leave the converter open.
            converter.dispose();
        }
    }

    /** As StudyListFragment lists them. */
    private List<String> studyNames(Datastore store, long userID) {
        List<String> names = new ArrayList<String>();
        for (Subject subject : store.getUser(userID).getSubjects()) {
            names.add(subject.getStudy().getName());
        }
        return names;
    }

    @Test
    public void importedStudiesAreListedForTheirUser() throws Exception {
        long userID = importAlice(STUDIES).getID();
        // A separate store from the factory sees the import, so the data is persisted rather than
        // held in one instance.
        Datastore other = DatastoreFactory.create();
        assertEquals("[Sleep, Pain]", studyNames(other, userID).toString());

        Subject subject = other.getUser(userID).getSubjects().get(0);
        // Users from different store instances compare equal and hash alike.
        assertEquals(datastore.getUser("alice"), subject.getUser());
        assertEquals(datastore.getUser("alice").hashCode(), subject.getUser().hashCode());
        assertEquals(other.getSubject("s1", "a"), subject);
        assertEquals(other, subject.getDatastore());
        assertNull(other.getUser("bob"));

        // A re-import keeps the IDs and removes what the text no longer holds.
        long studyID = subject.getStudy().getID();
        // Only study s2 remains in the text, so s1 and its subject a are removed.
        importAlice("{\"studies\":[{\"uuid\":\"s2\",\"name\":\"Pain\",\"subjects\":[{\"uuid\":\"b\"}]}]}");
        assertEquals("[Pain]", studyNames(datastore, userID).toString());
        // The subject's removal is reported before its study's.
        assertEquals("[onExistingSubjectWillBeRemoved " + subject.getID() + ", onExistingStudyWillBeRemoved "
                + studyID + "]", events.toString());
        assertEquals(userID, datastore.getUser("alice").getID());
        assertNull(datastore.getStudy("s1"));
        other.dispose();
    }

    @Test
    public void dataAndIdsSurviveReopeningTheStoreWithoutMigration() throws Exception {
        long userID = importAlice(STUDIES).getID();
        final List<String> calls = new ArrayList<String>();
        // The next start initializes the library on the same directory, as App.setupBabbage does.
        Application app = RuntimeEnvironment.getApplication();
        // Runs initialize again with the app's no-backup directory for both path arguments, and a
        // migration callback that logs any outcome.
        Babbage.initialize(app, Client.Environment.PRODUCTION, "", app.getNoBackupFilesDir(), app.getNoBackupFilesDir(),
                new byte[32], new Babbage.MigrationCallback() {
            @Override
            public void onSuccess() {
                calls.add("succeeded");
            }

            @Override
            public void onFailure(DatastoreMigrationException exception) {
                calls.add("failed " + exception);
            }
        });
        // A store holding current data needs no migration, so neither callback fires.
        assertFalse(Datastore.isMigrationRequired());
        assertTrue(calls.isEmpty());
        // The same user id gives the same study names through a fresh store.
        assertEquals("[Sleep, Pain]", studyNames(DatastoreFactory.create(), userID).toString());
    }

    @Test
    public void nukeRemovesAllUserDataAndIdsAreNotReused() throws Exception {
        User user = importAlice(STUDIES);
        datastore.nuke();
        assertNull(datastore.getUser(user.getID()));
        assertTrue(datastore.getStudies().isEmpty());
        assertTrue(datastore.getSubjects().isEmpty());
        // Importing the same user again yields a larger id, so ids from before the nuke are not
        // handed out again.
        assertTrue(importAlice(STUDIES).getID() > user.getID());
    }

    @Test
    public void configurationsGateTheMinimumAppVersion() throws Exception {
        Study study = importAlice(STUDIES).getSubjects().get(0).getStudy();
        DataConverter converter = converter();
        // One configuration keyed by app name, with a minimum version.
        converter.importStudyConfigurations("{\"configurations\":[{\"app_name\":\"Patient Cloud ePRO Android\","
                + "\"min_version\":\"1.10\"}]}", study);
        converter.dispose();
        assertEquals("[onStudyConfigurationWasUpdated " + study.getID() + "]", events.toString());
        StudyConfiguration configuration = study.getConfigurationForApp("Patient Cloud ePRO Android");
        // Versions compare part by part as numbers: 1.10.0 equals 1.10, and 1.9 ranks below 1.10
        // although it would sort after it as text.
        assertTrue(configuration.isMinVersionLessThanOrEqualToVersion("1.10.0"));
        assertFalse(configuration.isMinVersionLessThanOrEqualToVersion("1.9"));
        // An unknown version never satisfies the minimum.
        assertFalse(configuration.isMinVersionLessThanOrEqualToVersion(null));
        assertNull(study.getConfigurationForApp("Other"));
    }

    @Test
    public void subjectDataSetsTheCrfVersionAndReportsItsChange() throws Exception {
        Subject subject = importAlice(STUDIES).getSubjects().get(0);
        DataConverter converter = converter();
        // Pipe-separated text with a header row, then one row per subject.
        converter.importSubjectData("SubjectID|CRFVersion|Other\n001|1|x\n", subject);
        converter.importSubjectData("SubjectID|CRFVersion\n001|2\n", subject);
        assertEquals("2", subject.getCRFVersion());
        // Only the change from 1 to 2 is reported, not the first setting.
        assertEquals("[onCRFVersionDidChange]", events.toString());
        try {
            // A header without a data row is rejected with PSVException.
            converter.importSubjectData("SubjectID|CRFVersion\n", subject);
            fail();
        } catch (PSVException expected) {
        }
    }

    @Test
    public void aFileOverTheCollectionLimitIsRejected() throws Exception {
        Subject subject = importAlice(STUDIES).getSubjects().get(0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "readings.bin");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // Sets a length of 3 GiB, 3 × 2^30 bytes, without writing any data.
            data.setLength(3L << 30);
        }
        try {
            subject.collectDataFromFile(file, "public.data", "Night 1");
            fail();
        } catch (IllegalArgumentException expected) {
        } finally {
            file.delete();
        }
        // A rejected file leaves no collected-data record behind.
        assertTrue(datastore.getCollectedData().isEmpty());
    }
}
