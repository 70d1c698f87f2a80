/*
 * Robolectric tests of forms as the app walks them: JSON forms are imported for one subject,
 * answered page by page through StepSequencer, then completed, exported, synced, purged, signed
 * and re-imported. importForms takes JSON written with single quotes and swaps them for double
 * quotes, and its proxy listener logs each converter callback into events. answer sets a valid
 * response for each field type, and walk answers every visible page until the sequencer reaches
 * review.
 */
package com.qualedex.babbage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualedex.babbage.model.internal.DataConverter;
import com.qualedex.babbage.model.internal.FileBlobUtility;
import com.qualedex.naga.AppTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FormTest {
    /** A form with a field of every type, as DataConverter's javadoc has them (' for "). */
    static final String EVERY_TYPE = "{'uuid':'f1','oid':'ALL','name':'All','fields':["
            + "{'oid':'T','type':'TEXT','label':'Text','max_length':5},{'oid':'HIDDEN','type':'TEXT','visible':false},"
            + "{'oid':'N','type':'NUMERIC','max_integer_digits':2,'max_decimal_digits':1},"
            + "{'oid':'D','type':'DATE_TIME','with_date':true,'date_time_format':'yyyy-MM-dd'},"
            + "{'oid':'TS','type':'TIMESTAMP'},{'oid':'B','type':'BRISTOL'},{'oid':'W','type':'WONG_BAKER'},"
            + "{'oid':'NRS','type':'NRS','max':10},{'oid':'VAS','type':'VAS','max':100},"
            + "{'oid':'BOX','type':'VAS_BOX','max':10},{'oid':'UBOX','type':'VAS_BOX_UPDATED','max':10},"
            + "{'oid':'C','type':'COMMENT'},"
            + "{'oid':'DICT','type':'DICTIONARY','entries':[{'coded':'1','user':'One'},{'coded':'2','user':'Two'}]},"
            + "{'oid':'G','type':'MULTI_SELECT_GROUP',"
            + "'options':[{'oid':'O1','label':'A'},{'oid':'O2','visible':false}]}]}";
    /**
     * Ends a form object with a single text field; callers prepend the form's own properties.
     */
    private static final String TEXT_FIELD = "'fields':[{'oid':'T','type':'TEXT'}]}";
    private final List<String> events = new ArrayList<String>();
    private Datastore datastore;
    /**
     * The first subject of the user's first study, shared by every form import.
     */
    private Subject subject;

    @Before
    public void setUp() throws Exception {
        datastore = DatastoreFactory.create();
        DataConverter converter = new DataConverter(datastore);
        User user = converter.importUser("{\"uuid\":\"u1\",\"name\":\"alice\"}");
        converter.importRoleAssignments(DatastoreTest.STUDIES, user);
        converter.dispose();
        // The password the signature test expects.
        user.setPassword("secret");
        subject = user.getSubjects().get(0);
    }

    /** Imports the forms (JSON objects, ' for ") as the subject's, recording the converter's events. */
    private List<Form> importForms(String... forms) throws Exception {
        DataConverter converter = new DataConverter(datastore);
        converter.setListener((DataConverter.DataConverterListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DataConverter.DataConverterListener.class},
                (proxy, method, args) -> events.add(method.getName() + " " + args[0])));
        try {
            // Every single quote becomes a double quote, so form text cannot contain an
            // apostrophe.
            String text = "{'forms':[" + String.join(",", forms) + "]}";
            return converter.importForms(text.replace('\'', '"'), "{}", subject);
        } finally {
            converter.dispose();
        }
    }

    /** Answers a field as its page does. */
    public static void answer(Field field) {
        switch (field.getFieldType()) {
            case TEXT:
                ((TextField) field).setSubjectResponse("abc");
                break;
            case NUMERIC:
                NumericField numeric = (NumericField) field;
                // Parsed with '.' as the decimal separator into two integer digits and one decimal
                // digit.
                numeric.setSubjectResponse(numeric.stringToResponse("12.5", '.'));
                break;
            case DATE_TIME:
                ((DateTimeField) field).setSubjectResponse(new Date(86400000L));
                break;
            case BRISTOL:
            case WONG_BAKER:
                ((DiscreteField) field).setSubjectResponse(4);
                break;
            case DICTIONARY:
                DictionaryField dictionary = (DictionaryField) field;
                // Index 1 is the second entry, whose coded value the export later shows.
                dictionary.setSubjectResponse(dictionary.getPossibleResponses().get(1));
                break;
            case MULTI_SELECT_GROUP:
                ((MultiSelectGroupField) field).getVisibleOptions().get(0).setSelected(true);
                break;
            case COMMENT:
                break;
            default:
                ((ScaleField) field).setSubjectResponse(5);
        }
    }

    /** Starts a form and answers every page, up to its review. */
    private static StepSequencer walk(Form form) {
        StepSequencer sequencer = new StepSequencer(form);
        assertTrue(sequencer.start());
        // getCurrentField returns null once the sequencer has passed the last visible page.
        for (Field field = sequencer.getCurrentField(); field != null; field = sequencer.getCurrentField()) {
            answer(field);
            // Fails the test if any answer above still leaves a problem that blocks the move.
            assertTrue(sequencer.moveToNext());
        }
        return sequencer;
    }

    private Map<String, Field> fields(Form form) {
        Map<String, Field> fields = new HashMap<String, Field>();
        for (Field field : form.getFields()) {
            fields.put(field.getFieldOID(), field);
        }
        return fields;
    }

    @Test
    public void theWalkStopsOnVisiblePagesOnlyAndNotPastAMissingAnswer() throws Exception {
        Form form = importForms(EVERY_TYPE).get(0);
        StepSequencer sequencer = new StepSequencer(form);
        assertTrue(sequencer.start());
        // The first page has nothing before it.
        assertFalse(sequencer.moveToPrevious(false));
        List<String> walked = new ArrayList<String>();
        for (Field field = sequencer.getCurrentField(); field != null; field = sequencer.getCurrentField()) {
            // The visible index counts only shown pages, so it matches the number walked so far.
            assertEquals(walked.size(), sequencer.getVisibleFieldIndex(field));
            walked.add(field.getFieldOID());
            if (field.getResponseProblem() != Field.Problem.NONE) {
                // An unanswered page refuses to advance.
                assertFalse(sequencer.moveToNext());
            }
            // The page answers through a wrapper of its own.
            answer(datastore.getField(field.getID()));
            assertEquals(Field.Problem.NONE, field.getResponseProblem());
            assertTrue(sequencer.moveToNext());
        }
        // HIDDEN is skipped because its visible flag is false, and TS is never offered as a page.
        assertEquals("[T, N, D, B, W, NRS, VAS, BOX, UBOX, C, DICT, G]", walked.toString());
        TextField text = (TextField) form.getFields().get(0);
        // Jumping back from review edits that single page; the next move returns to review rather
        // than to the following page.
        assertTrue(sequencer.moveToField(text));
        assertEquals(StepSequencer.State.EDITING, sequencer.getState());
        assertTrue(sequencer.moveToNext());
        assertEquals(StepSequencer.State.REVIEWING, sequencer.getState());

        // Resuming goes to the first page left unanswered, or to review.
        sequencer.stop(false);
        text.setSubjectResponse("");
        sequencer = new StepSequencer(form);
        // With the text cleared, resume lands on that first page again.
        assertTrue(sequencer.resume());
        assertEquals(text, sequencer.getCurrentField());
        answer(text);
        // Once the page is answered, resume goes straight to review.
        assertTrue(sequencer.resume());
        assertEquals(StepSequencer.State.REVIEWING, sequencer.getState());
    }

    @Test
    public void completedFormIsExportedAndLeavesTheCompletedListOnceSynced() throws Exception {
        Form form = importForms(EVERY_TYPE).get(0);
        // Completion writes the export file read below.
        assertTrue(walk(form).finish());
        FileBlobUtility blobs = new FileBlobUtility();
        // The export is read from the path FileBlobUtility gives for this form and decoded as
        // UTF-8 JSON.
        byte[] file = Files.readAllBytes(Paths.get(blobs.getEncryptedDataFilePath(form)));
        JSONObject export = new JSONObject(new String(file, "UTF-8"));
        assertEquals("f1", export.getString("form_uuid"));
        Map<String, Object> values = new HashMap<String, Object>();
        JSONArray fields = export.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            values.put(fields.getJSONObject(i).getString("oid"), fields.getJSONObject(i).get("value"));
        }
        // The numeric answer is exported as text, the dictionary answer as its coded value, the
        // selected option as true and the hidden field as null.
        assertEquals(Arrays.asList("abc", "12.5", "1970-01-02T00:00:00Z", 4, 5, "2", true, null),
                Arrays.asList(values.get("T"), values.get("N"), values.get("D"), values.get("W"), values.get("VAS"),
                        values.get("DICT"), values.get("O1"), values.get("HIDDEN")));
        // The timestamp field gets a value without being answered; only its presence is checked.
        assertNotNull(values.get("TS"));

        // A failed sync keeps the form among the completed forms.
        blobs.updateFormSyncStatus(form, false, new Date(), "offline");
        assertEquals(Arrays.asList(form), datastore.getCompletedForms());
        // A successful sync removes the form from both completed lists and stores the message.
        blobs.updateFormSyncStatus(form, true, new Date(), "receipt");
        assertTrue(datastore.getCompletedForms().isEmpty());
        assertTrue(datastore.getCompletedFormsForSubject(subject.getID()).isEmpty());
        assertEquals("receipt", form.getLastSyncMessage());
    }

    @Test
    public void anytimeFormCompletedTwiceKeepsEachCompletionAndStaysAvailable() throws Exception {
        // An anytime form acts as a template: each finish leaves a separate completed copy.
        Form template = importForms("{'uuid':'a','oid':'A','name':'Log','anytime':true," + TEXT_FIELD).get(0);
        assertNull(template.getMostRecentAnytimeCompletion());
        assertTrue(walk(template).finish());
        Form first = template.getMostRecentAnytimeCompletion();
        assertTrue(walk(template).finish());
        Form second = template.getMostRecentAnytimeCompletion();

        assertNotEquals(first, second);
        // Both copies are kept, oldest first.
        assertEquals(Arrays.asList(first, second), datastore.getCompletedFormsForSubject(subject.getID()));
        assertEquals(Arrays.asList(template), datastore.getAvailableFormsForSubject(subject.getID()));
        assertEquals(Arrays.asList(template), datastore.getForms(subject.getID()));
        // The template itself stays unstarted and unanswered, ready for the next run.
        assertNull(template.getCompletedAt());
        assertNull(template.getStartedAt());
        assertNull(((TextField) template.getFields().get(0)).getSubjectResponse());
        assertEquals("abc", ((TextField) second.getFields().get(0)).getSubjectResponse());
        assertTrue(second.isAnytime());
    }

    @Test
    public void expiredIncompleteFormLosesItsResponsesAtPurge() throws Exception {
        List<Form> forms = importForms("{'uuid':'e','oid':'E','name':'Expiring'," + TEXT_FIELD,
                "{'uuid':'k','oid':'K','name':'Kept'," + TEXT_FIELD);
        for (Form form : forms) {
            // Both forms are left started but incomplete.
            walk(form).stop(false);
            assertTrue(form.canResume());
        }
        Form expired = forms.get(0);
        // Writes close_at straight into the stored row, one millisecond in the past.
        Store.set("forms", expired.getID(), "close_at", new Date(System.currentTimeMillis() - 1));
        assertFalse(expired.canResume());
        // Only the expired form is affected; it stays in the store but loses its start time and
        // its answers.
        datastore.purgeExpiredIncompleteFormResponses();

        assertEquals(expired, datastore.getForm(expired.getID()));
        assertNull(expired.getStartedAt());
        assertNull(((TextField) expired.getFields().get(0)).getSubjectResponse());
        assertTrue(forms.get(1).canResume());
        assertEquals("abc", ((TextField) forms.get(1).getFields().get(0)).getSubjectResponse());
    }

    @Test
    public void signatureNeedsTheUsersPasswordBeforeCompletion() throws Exception {
        Form form = importForms("{'uuid':'s','oid':'S','name':'Signed','signature_required':true," + TEXT_FIELD).get(0);
        StepSequencer sequencer = walk(form);
        // A form that requires a signature cannot finish unsigned.
        assertFalse(sequencer.finish());
        // Wrong and null passwords are refused and do not enable completion.
        assertFalse(form.sign("wrong"));
        assertFalse(form.sign(null));
        assertFalse(sequencer.finish());
        // The password set in setUp is accepted.
        assertTrue(form.sign("secret"));
        assertTrue(sequencer.finish());
        assertNotNull(form.getCompletedAt());
    }

    @Test
    public void reimportUpdatesFormsInPlaceAndKeepsTheirResponses() throws Exception {
        String second = "{'uuid':'b','oid':'B','name':'Second'," + TEXT_FIELD;
        List<Form> forms = importForms(EVERY_TYPE, second);
        walk(forms.get(0)).stop(false);
        // An identical import returns the same forms and fires no callbacks.
        assertEquals(forms, importForms(EVERY_TYPE, second));
        assertTrue(events.isEmpty());

        // Importing a renamed first form alone updates it in place and drops the second form,
        // which the text no longer lists.
        importForms(EVERY_TYPE.replace("All", "Renamed"));
        long id = forms.get(0).getID();
        assertEquals("[onExistingFormWillBeUpdated " + id + ", onExistingFormWasUpdated " + id
                + ", onExistingFormWillBeRemoved " + forms.get(1).getID() + "]", events.toString());
        assertEquals("Renamed", forms.get(0).getName());
        // The update keeps the started state and every answer, including the option selection.
        assertTrue(forms.get(0).canResume());
        assertEquals("abc", ((TextField) forms.get(0).getFields().get(0)).getSubjectResponse());
        assertTrue(((MultiSelectOptionField) fields(forms.get(0)).get("O1")).getSelected());
        assertNull(datastore.getForm(forms.get(1).getID()));
    }

    @Test
    public void formsAreAvailableFromOpeningUntilClosing() throws Exception {
        Form form = importForms("{'uuid':'w','oid':'W','name':'Window','open_at':'2030-01-01T00:00:00Z',"
                + "'close_at':'2030-01-02T00:00:00Z'," + TEXT_FIELD).get(0);
        // The date-taking overload is private, so reflection calls it with chosen instants.
        Method available = Datastore.class.getDeclaredMethod("getAvailableFormsForSubject", long.class, Date.class);
        available.setAccessible(true);
        long open = form.getOpenAt().getTime();
        long close = form.getCloseAt().getTime();
        List<Form> none = Collections.emptyList();
        // Availability is the half-open window from open_at, inclusive, to close_at, exclusive:
        // one millisecond before opening and the closing instant itself both give none.
        assertEquals(none, available.invoke(datastore, subject.getID(), new Date(open - 1)));
        assertEquals(Arrays.asList(form), available.invoke(datastore, subject.getID(), new Date(open)));
        assertEquals(Arrays.asList(form), available.invoke(datastore, subject.getID(), new Date(close - 1)));
        assertEquals(none, available.invoke(datastore, subject.getID(), new Date(close)));
    }

    @Test
    public void responseProblemsFollowEachTypesRules() throws Exception {
        // Raises the decimal limit to three and requires decimals, so numbers take up to two
        // integer and three decimal digits.
        Map<String, Field> fields = fields(importForms(EVERY_TYPE.replace("'max_decimal_digits':1",
                "'max_decimal_digits':3,'decimal_digits_required':true")).get(0));
        NumericField numeric = (NumericField) fields.get("N");
        // A comma-decimal entry with a sign and both parts within the limits counts as partial or
        // full.
        assertTrue(numeric.isPartialOrFullResponse("-12,5", ','));
        // Three integer digits exceed the limit of two.
        assertFalse(numeric.isPartialOrFullResponse("123", ','));
        // A period is not the separator passed in.
        assertFalse(numeric.isPartialOrFullResponse("1.5", ','));
        // Four decimal digits exceed the limit of three.
        assertFalse(numeric.isPartialOrFullResponse("1,2345", ','));
        numeric.setSubjectResponse(numeric.stringToResponse("-1,5", ','));
        // The decimal part is scaled to three digits: 5 becomes 500 and prints back as -1.500.
        assertEquals(Long.valueOf(500), numeric.getSubjectResponse().getDecimal());
        assertEquals("-1.500", numeric.responseToString(numeric.getSubjectResponse(), '.'));
        assertEquals(Field.Problem.NONE, numeric.getResponseProblem());
        numeric.setSubjectResponse(numeric.stringToResponse(",005", ','));
        // A missing integer part prints as 0.
        assertEquals("0,005", numeric.responseToString(numeric.getSubjectResponse(), ','));
        numeric.setSubjectResponse(numeric.stringToResponse("123,5", ','));
        // 123 needs three integer digits, so it is out of range.
        assertEquals(Field.Problem.FATAL_RESPONSE_OUT_OF_RANGE, numeric.getResponseProblem());
        // Parts absent from the text stay null: there is no decimal in 12 and no integer in ,5.
        assertNull(numeric.stringToResponse("12", ',').getDecimal());
        assertNull(numeric.stringToResponse(",5", ',').getInteger());
        numeric.setSubjectResponse(numeric.stringToResponse("12", ','));
        // With decimals required, a whole number is out of range.
        assertEquals(Field.Problem.FATAL_RESPONSE_OUT_OF_RANGE, numeric.getResponseProblem());
        numeric.setSubjectResponse(numeric.stringToResponse("", ','));
        assertEquals(Field.Problem.FATAL_RESPONSE_MISSING, numeric.getResponseProblem());

        ((TextField) fields.get("T")).setSubjectResponse("abcdef");
        ((ScaleField) fields.get("NRS")).setSubjectResponse(11);
        ((DiscreteField) fields.get("W")).setSubjectResponse(3);
        // Six characters against max_length 5, 11 against max 10, and 3 on the W field all count
        // as out of range.
        for (String oid : new String[] {"T", "NRS", "W"}) {
            assertEquals(oid, Field.Problem.FATAL_RESPONSE_OUT_OF_RANGE, fields.get(oid).getResponseProblem());
        }
        DateTimeField date = (DateTimeField) fields.get("D");
        date.setSubjectResponse(new Date(System.currentTimeMillis() + 60000));
        // One minute ahead is already flagged as the future.
        assertEquals(Field.Problem.CONCERN_DATE_RESPONSE_IN_FUTURE, date.getResponseProblem());
        date.setSubjectResponse(new Date(-3000000000000L));
        // -3000000000000 ms, about 95 years before the epoch, counts as the distant past.
        assertEquals(Field.Problem.CONCERN_DATE_RESPONSE_IN_DISTANT_PAST, date.getResponseProblem());
        Date day = new GregorianCalendar(2020, 0, 2).getTime();
        // GregorianCalendar months start at 0, so month 0 with day 2 formats with 01 as the month.
        assertEquals("2020-01-02", new RaveDateFormat(date.getDateTimeFormat()).format(day));
    }
}
