/*
 * Queues background network work on the IntentService worker thread. Static start helpers build an
 * Intent whose action picks a task and whose "ID" extra carries its argument, then start the
 * service. onHandleIntent then branches on the action and calls the matching CalvenoFunction
 * method. qf and cf are static, so the instance a helper creates from its Context is shared by
 * every later intent handled in the same process.
 */
package com.calveno.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;

import java.util.List;

public class InternetIntentService extends IntentService {

    /**
     * Action names; each one selects a single branch in onHandleIntent.
     */
    private static final String DOCUMENTADDON_UPDATE = "DOCUMENTADDON_UPDATE";
    private static final String DOCUMENTTAG_UPDATE = "DOCUMENTTAG_UPDATE";
    private static final String DOCUMENTSUBJECT_UPDATE = "DOCUMENTSUBJECT_UPDATE";
    private static final String DOCUMENTFILE_UPDATE = "DOCUMENTFILE_UPDATE";
    private static final String DOCUMENT_UPDATE = "DOCUMENT_UPDATE";
    private static final String ORDER_SYNC = "ORDER_SYNC";
    private static final String FULL_SYNC = "FULL_SYNC";
    private static final String NETWORK_CHECK = "NETWORK_CHECK";
    private static final String DOWNLOAD_BOOK ="DOWNLOAD_BOOK";
    private static final String NOTIFICATION_SYNC = "NOTIFICATION_SYNC";
    private static final String LOGIN_SYNC_EXTRA = "LOGIN_SYNC_EXTRA";
    private static final String DOCUMENT_ASSOCATED_DATA_SYNC = "DOCUMENT_ASSOCATED_DATA_SYNC";
    private static final String DOWNLOAD_STORE = "DOWNLOAD_STORE";
    private static final String DOWNLOAD_CHAPTER = "DOWNLOAD_CHAPTER";
    private static final String DOWNLOAD_CHAPTER_V2 = "DOWNLOAD_CHAPTER_V2";
    private static final String PRODUCT_TYPE = "PRODUCT_TYPE";
    /**
     * Extra key used by every action with an argument. Its type depends on the action: a long id
     * for downloads and updates, and a boolean for FULL_SYNC and ORDER_SYNC.
     */
    private static final String ID ="ID";

    /**
     * Created lazily from the Context of whichever helper runs first. Every assignment is guarded
     * by a null check, so an existing instance is kept and not replaced.
     */
    private static CalvenoFunction qf;
    private static CommonFunctions cf;

    /**
     * The name passed to super names the worker thread, which handles queued intents one at a
     * time.
     */
    public InternetIntentService() {
        super("InternetIntentService");
    }

    /**
     * The document id goes under ID and the subject id under LOCAL_SUBJECT_ID; the DOWNLOAD_BOOK
     * branch passes both to download_store_book.
     */
    public static void startDownloadBook(Context context, long documentId, long local_subject_id)
    {
        Intent intent=new Intent(context,InternetIntentService.class);
        intent.setAction(DOWNLOAD_BOOK);
        intent.putExtra(ID,documentId);
        intent.putExtra("LOCAL_SUBJECT_ID",local_subject_id);
        if(qf==null)
            qf=new CalvenoFunction(context);

        context.startService(intent);
    }

    public static void startDownloadChapter(Context context, long chapter_id, long local_subject_id)
    {
        Intent intent=new Intent(context,InternetIntentService.class);
        intent.setAction(DOWNLOAD_CHAPTER);
        intent.putExtra(ID,chapter_id);
        intent.putExtra("LOCAL_SUBJECT_ID",local_subject_id);
        if(qf==null)
            qf=new CalvenoFunction(context);
        context.startService(intent);
    }

    /**
     * Carries three values: product_type under PRODUCT_TYPE, the item id under ID, and the subject
     * id under LOCAL_SUBJECT_ID.
     */
    public static void startDownloadStore(Context context, int product_type, long id, long local_subject_id)
    {
        Intent intent=new Intent(context,InternetIntentService.class);
        intent.setAction(DOWNLOAD_STORE);
        intent.putExtra(PRODUCT_TYPE, product_type);
        intent.putExtra(ID,id);
        intent.putExtra("LOCAL_SUBJECT_ID",local_subject_id);
        if(qf==null)
            qf=new CalvenoFunction(context);
        context.startService(intent);
    }

    public static void startSync(Context context, boolean upload_only)
    {
        Intent intent=new Intent(context,InternetIntentService.class);
        intent.setAction(FULL_SYNC);
        // The flag is a boolean put under the ID key, and the FULL_SYNC branch reads it back with
        // getBooleanExtra.
        intent.putExtra(ID,upload_only);
        if(qf==null)
            qf=new CalvenoFunction(context);
        context.startService(intent);
    }

    /**
     * When resetLastOrderSync is true, the handler resets LastOrderSyncDevice to 0 before OrderSync runs.
     */
    public static void startOrderSync(Context context, boolean resetLastOrderSync)
    {
        Intent intent=new Intent(context,InternetIntentService.class);
        intent.setAction(ORDER_SYNC);
        intent.putExtra(ID,resetLastOrderSync);
        if(qf==null)
            qf=new CalvenoFunction(context);
        // cf is created only in this helper, and only the ORDER_SYNC branch uses it.
        if(cf==null)
            cf=new CommonFunctions(context);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is skipped without doing any work.
        if(intent!=null)
        {
            final String action = intent.getAction();
            if (DOWNLOAD_BOOK.equals(action)) {
                // A missing extra reads as 0.
                long documentId = intent.getLongExtra(ID, 0);
                long localSubjectId = intent.getLongExtra("LOCAL_SUBJECT_ID", 0);
                qf.download_store_book(documentId, localSubjectId);
            } else if (DOWNLOAD_CHAPTER.equals(action)) {
                long chapter_id = intent.getLongExtra(ID, 0);
                long localSubjectId = intent.getLongExtra("LOCAL_SUBJECT_ID", 0);
                qf.download_store_chapter(chapter_id, localSubjectId);
            } else if (DOWNLOAD_STORE.equals(action)) {
                // A missing PRODUCT_TYPE reads as 2. startDownloadStore always sets it, so that
                // default applies only to intents built elsewhere.
                int product_type = intent.getIntExtra(PRODUCT_TYPE, 2);
                long id = intent.getLongExtra(ID, 0);
                long localSubjectId = intent.getLongExtra("LOCAL_SUBJECT_ID", 0);
                qf.download_store(product_type, id, localSubjectId);
            } else if (FULL_SYNC.equals(action)) {
                // Reads false when the extra is absent.
                boolean upload_only = intent.getBooleanExtra(ID, false);
                // The Settings choice: Wi-Fi only, or any network.
                if (qf.dataSyncAllowed())
                    qf.FullSync(upload_only);
            } else if (ORDER_SYNC.equals(action)) {
                boolean reset_last_order_sync = intent.getBooleanExtra(ID, false);
                // The reset has to happen before OrderSync so that OrderSync reads the stored
                // value of 0.
                if (reset_last_order_sync)
                    cf.setSharedPreferencesLong("LastOrderSyncDevice", 0);
                qf.OrderSync();
            } else if (DOCUMENT_UPDATE.equals(action)) {
                long id = intent.getLongExtra(ID, 0);
                // An id of 0 or below is skipped, and that includes the 0 returned when the extra
                // is missing.
                if (id > 0) {
                    // The query also matches on the current user's id, so an id owned by another
                    // user finds no row and nothing is updated.
                    List<Document> documentList = Document.find(Document.class, "user_id = ? and id = ?", String.valueOf(qf.getUserId()), String.valueOf(id));
                    // Only the first match is used; an empty result becomes null.
                    Document document = documentList.isEmpty() ? null : documentList.get(0);
                    if (document != null)
                        qf.UpdateDocument(document);
                }
            } else if (DOCUMENTFILE_UPDATE.equals(action)) {
                long id = intent.getLongExtra(ID, 0);
                if (id > 0) {
                    // This lookup matches on id alone, with no user filter.
                    List<DocumentFile> documentFileList = DocumentFile.find(DocumentFile.class, "id = ?", String.valueOf(id));
                    DocumentFile documentFile = documentFileList.isEmpty() ? null : documentFileList.get(0);
                    if (documentFile != null)
                        qf.UpdateDocumentFile(documentFile);

                    // The cloud file sync runs after UpdateDocumentFile, under the same non-null
                    // condition.
                    if (documentFile != null)
                        qf.CloudFileDocumentFileSync(documentFile);
                }
            } else if (DOCUMENTSUBJECT_UPDATE.equals(action)) {
                long id = intent.getLongExtra(ID, 0);
                if (id > 0) {
                    List<DocumentSubject> documentSubjectList = DocumentSubject.find(DocumentSubject.class, "user_id = ? and id = ?", String.valueOf(qf.getUserId()), String.valueOf(id));
                    DocumentSubject documentSubject = documentSubjectList.isEmpty() ? null : documentSubjectList.get(0);
                    if (documentSubject != null)
                        qf.UpdateDocumentSubject(documentSubject);
                }
            } else if (DOCUMENTADDON_UPDATE.equals(action)) {
                long id = intent.getLongExtra(ID, 0);
                if (id > 0) {
                    // This lookup matches on id alone, with no user filter.
                    List<DocumentAddon> documentAddonList = DocumentAddon.find(DocumentAddon.class, "id = ?", String.valueOf(id));
                    DocumentAddon documentAddon = documentAddonList.isEmpty() ? null : documentAddonList.get(0);
                    if (documentAddon != null)
                        qf.UpdateDocumentAddon(documentAddon);
                }
            } else if (DOCUMENTTAG_UPDATE.equals(action)) {
                long id = intent.getLongExtra(ID, 0);
                if (id > 0) {
                    // This lookup matches on id alone, with no user filter.
                    List<DocumentTag> documentTagList = DocumentTag.find(DocumentTag.class, "id = ?", String.valueOf(id));
                    DocumentTag documentTag = documentTagList.isEmpty() ? null : documentTagList.get(0);
                    if (documentTag != null)
                        qf.UpdateDocumentTag(documentTag);
                }
            } else if (NOTIFICATION_SYNC.equals(action)) {
                qf.CheckNotification();
            }
            else if (LOGIN_SYNC_EXTRA.equals(action)) {
                qf.LoginExtraSync();
            }
            else if(DOCUMENT_ASSOCATED_DATA_SYNC.equals(action))
            {
                try
                {
                    // Waits ten seconds on the worker thread. Intents are handled one at a time,
                    // so any intent queued behind this one also waits. An interruption is caught
                    // and the branch carries on.
                    Thread.sleep(10000);
                }
                catch (Exception ignored)
                {

                }

                long id = intent.getLongExtra(ID, 0);
                if (id > 0) {
                    try
                    {
                        // Any exception from the lookup or from the sync is swallowed, so
                        // DocumentTrackingSync still runs afterwards.
                        Document document = qf.getDocumentByDocumentId(id);
                        qf.DocumentAssociatedDataSync(document,1);
                    }
                    catch(Exception ex){}
                }

                // Runs on every DOCUMENT_ASSOCATED_DATA_SYNC intent, even when the id was 0 or the
                // sync above failed.
                qf.DocumentTrackingSync();
            }
        }
    }
    /**
     * Unlike the static helpers, this is an instance method. Any exception from building or
     * starting the intent is dropped, so the caller gets no sign that it failed.
     */
    public void startLoginSyncExtra(Context context)
    {
        try {
            Intent intent = new Intent(context, InternetIntentService.class);
            intent.setAction(LOGIN_SYNC_EXTRA);
            if (qf == null)
                qf = new CalvenoFunction(context);
            context.startService(intent);
        }
        catch (Exception ex){}
    }

    /**
     * Puts document.getDocumentId() under ID, and the handler looks it up with
     * getDocumentByDocumentId. A null document throws inside the try and is dropped silently.
     */
    public void startDocumentAssociatedDataSync(Context context, Document document)
    {
        try {
            Intent intent = new Intent(context, InternetIntentService.class);
            intent.setAction(DOCUMENT_ASSOCATED_DATA_SYNC);
            intent.putExtra(ID, document.getDocumentId());
            if (qf == null)
                qf = new CalvenoFunction(context);
            context.startService(intent);
        }
        catch (Exception ex){}
    }
}
