/*
 * Checks under Robolectric that the runtime starts the app's own application class and that its
 * static getInstance returns that same object, then that a Sugar ORM record saved here is found
 * again by a column query.
 */
package com.calveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calveno.app.model.DocumentSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void applicationStartsSugarAndKeepsRecords() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof application);
        assertEquals(RuntimeEnvironment.getApplication(), application.getInstance());
        // The test expects the first constructor value, 7, to land in user_id, since the query
        // binds "7" and must return exactly this row.
        DocumentSubject subject = new DocumentSubject(7, 0, "All Subjects");
        subject.save();
        List<DocumentSubject> found = DocumentSubject.find(DocumentSubject.class, "user_id = ?", "7");
        assertEquals(1, found.size());
        assertEquals(subject.getId(), found.get(0).getId());
        assertEquals("All Subjects", found.get(0).getSubjectName());
    }
}
