package com.calveno.app.function;
import android.util.Log;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalvenoFunction {
	private int APICount = 0;
	private CommonFunctions cf;

	public JSONObject getDocumentFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("document_id", String.valueOf(DocumentId));

		// The response is decrypted before parsing. A parse failure, or a reply without
		// "document_id", returns null instead of throwing.
		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
		Log.d("DocumentFSRResp", Response);
		// Request counter used only for this log line.
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("document_id"))
			return j;
		else
			return null;
	}

	public JSONObject getDocumentFileFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("document_file_id", String.valueOf(DocumentId));

		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data));
		Log.d("DocumentFSRResp", Response);
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("document_file_id"))
			return j;
		else
			return null;
	}

	public JSONObject getDocumentSubjectFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("subject_id", String.valueOf(DocumentId));

		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_subject.php", data));
		Log.d("DocumentSubjectFSRResp", Response);
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("subject_id"))
			return j;
		else
			return null;
	}

	//Add Document that was obtained from server to local device.
	public Document AddDocumentToDevice(JSONObject j) {
		// If the document was not deleted, add it to the device
		try {
			// Deleted documents are not stored; the method then returns null, as it does when any
			// required field is missing.
			if (j.getInt("is_deleted") == 0) {

				Log.d("DocumentTDAI", j.toString());

				DocumentSubject ds = getDocumentSubjectBySubjectId(j.getLong("subject_id"));
				// A subject missing locally is fetched from the server. If the server lacks it
				// too, "All Subjects" is used. A subject id of 0 or less is not looked up and
				// leaves the subject null.
				if (ds == null && j.getLong("subject_id") > 0) {
					// Not found on device
					// Check if it exists in server
					JSONObject dsObj = getDocumentSubjectFromServer(j.getLong("subject_id"));
					if (dsObj != null) {
						AddDocumentSubjectToDevice(dsObj);
						ds = getDocumentSubjectBySubjectId(j.getLong("subject_id"));
					} else
						ds = getSubject("All Subjects");
				}

				// Local and remote revisions both get the server value, so the new row counts as
				// in sync and is not pushed back.
				Document d = new Document(
						j.getLong("document_id"),
						j.getLong("user_id"),
						j.getString("title"),
						j.getLong("cloud_id"),
						j.getString("location_remote"),
						j.getString("location_image_remote"),
						j.getString("extension"),
						j.getInt("document_type"),
						ds,
						j.getString("store_id"),
						j.getString("store_file_id"),
						"",
						"",
						j.getLong("revision_number_data"),
						j.getLong("revision_number_data"),
						j.getLong("revision_number_file"),
						j.getLong("revision_number_file"),
						0,
						"",
						0L,
						0L,
						j.getInt("is_deleted") == 0 ? false : true,
						cf.DateStringToMillis(j.getString("last_updated_at")),
						cf.DateStringToMillis(j.getString("created_at"))
				);

				d.save();
				Log.d("DocumentTDAO", d.toJSON().toString());

				return d;

			}
		} catch (Exception e) {
			cf.LogOutput("DocumentTDAE", e);
			e.printStackTrace();
		}
		return null;
	}

	//Add document from device to server.
	public void AddDocumentToServer(Document Doc) {
		// Reloaded by id so the checks use the stored row, not the caller's copy.
		Document d = Document.findById(Document.class, Doc.getId());
		// Uploads only a document whose subject already has a server id and which has no server id
		// yet. Any failed condition logs the same message.
		if ((d.getSubject().getSubjectId()>0) && cf.is_network_availble() && (d.getDocumentId() == 0))
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("method", "add");
			data.put("title", d.getTitle());
			data.put("cloud_id", d.getCloudId()+"");
			data.put("location_remote", d.getLocationRemote());
			data.put("location_image_remote", d.getLocationImageRemote());
			data.put("revision_number_file", d.getRevisionNumberDataLocal() + "");
			data.put("extension", d.getExtension());
			data.put("document_type", d.getDocumentType()+"");
			data.put("subject_id", d.getSubject().getSubjectId()+"");
			data.put("store_id", d.getStoreId());
			data.put("store_file_id", d.getStoreFileId());
			data.put("is_deleted", (d.isDeleted() ? 1 : 0)+"");
			data.put("revision_number_data", d.getRevisionNumberDataLocal() + "");
			// Device times are shifted to server time before sending.
			data.put("created_at", String.valueOf(d.getCreatedTimeDevice() - getServerTimeDifference()));
			data.put("last_updated_at", String.valueOf(d.getModifiedTimeDevice() - getServerTimeDifference()));

			try {
				Log.d("DocumentTSAReq", data.toString());

				String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
				Log.d("DocumentTSAResp", Response);
				Log.d("APISyncCount", String.valueOf(APICount++));



				JSONObject j = new JSONObject(Response);



				d.setDocumentId(j.getLong("document_id"));
				// File content is synced only after the server assigned an id and a local file
				// exists.
				if (d.getDocumentId()>0 && !d.getLocationLocal().equals(""))
				{
					CloudFileDocumentSync(d);
				}
			} catch (Exception e) {
				cf.LogOutput("DocumentTSAE", e);
				e.printStackTrace();
			}
		}
		else
		{
			Log.d("Error","DocumentSubject is not Yet Synced");
		}
	}

	//Update Document in server.
	public void UpdateDocumentInServer(Document Doc) {
		Document d = Document.findById(Document.class, Doc.getId());
		try {
			Log.d("DocumentTSUI", d.toJSON().toString());
		} catch (Exception e) {
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "edit");
		data.put("document_id", d.getDocumentId() + "");
		data.put("title", d.getTitle());
		data.put("cloud_id", d.getCloudId()+"");
		data.put("location_remote", d.getLocationRemote());
		data.put("location_image_remote", d.getLocationImageRemote());
		data.put("revision_number_file", d.getRevisionNumberDataLocal() + "");
		data.put("extension", d.getExtension());
		data.put("document_type", d.getDocumentType()+"");
		// A document without a subject is filed under "All Subjects" on the server.
		if (d.getSubject()!=null)
			data.put("subject_id", d.getSubject().getSubjectId()+"");
		else
			data.put("subject_id", getSubject("All Subjects").getSubjectId()+"");
		data.put("store_id", d.getStoreId());
		data.put("store_file_id",(d.getStoreFileId()==null?0:d.getStoreFileId())+"");
		data.put("is_deleted", (d.isDeleted() ? 1 : 0)+"");
		data.put("revision_number_data", d.getRevisionNumberDataLocal() + "");
		data.put("last_updated_at", String.valueOf(d.getModifiedTimeDevice() - getServerTimeDifference()));

		try {
			Log.d("DocumentTSUReq", data.toString());

			String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
			Log.d("DocumentTSUResp", Response);
			Log.d("APISyncCount", String.valueOf(APICount++));
			JSONObject j = new JSONObject(Response);
			long RevisionData = j.getLong("revision_number_data");
			d.setRevisionNumberDataRemote(RevisionData);
			// The server's new revision is written to both local and remote so the document counts
			// as in sync.
			d.setRevisionNumberDataLocal(RevisionData);
			Log.d("DocumentTSUO", j.toString());

		} catch (Exception e) {
			cf.LogOutput("DocumentTSUE", e);
			e.printStackTrace();
		}
	}

	//Update Document in device.
	public void UpdateDocumentInDevice(JSONObject j, Document d) {
		try {
			Log.d("DocumentTDUI", j.toString());

			// Applied only when the server record matches this document and belongs to the current
			// user; otherwise only the log below runs.
			if (j.getLong("document_id") == d.getDocumentId() && j.getLong("user_id") == getUserId().longValue())
			{
				d.setTitle(j.getString("title"));
				d.setCloudId(j.getLong("cloud_id"));
				d.setLocationRemote(j.getString("location_remote"));
				d.setLocationImageRemote(j.getString("location_image_remote"));
				d.setRevisionNumberFileRemote(j.getLong("revision_number_file"));
				d.setExtension(j.getString("extension"));
				d.setDocumentType(j.getInt("document_type"));

				d.setSubject(getDocumentSubjectBySubjectId(j.getLong("subject_id")));
				d.setStoreId(j.getString("store_id"));
				d.setStoreFileId(j.getString("store_file_id"));
				d.setIsDeleted(j.getInt("is_deleted") == 0 ? false : true);
				d.setCreatedTimeDevice(cf.DateStringToMillis(j.getString("created_at")));
				d.setModifiedTimeDevice(cf.DateStringToMillis(j.getString("last_updated_at")));
				d.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
				d.setRevisionNumberDataLocal(j.getLong("revision_number_data"));
			}
			Log.d("DocumentTDUO", d.toJSON().toString());
		} catch (Exception e) {
			cf.LogOutput("DocumentTDUE", e);
			e.printStackTrace();
		}
	}

	//Get list of local DocumentFiles based on local file location.

	private List<DocumentFile> getDocumentFileByLocation(String FileNameLocation) {
		// Null or empty location gives an empty list, never null.
		if (FileNameLocation == null || FileNameLocation.equals(""))
			return new ArrayList<>();
		try {
			List<DocumentFile> dfS = DocumentFile.find(DocumentFile.class,
					" file_location_local = ? ",
					String.valueOf(FileNameLocation)
			);
			return dfS;
		} catch (Exception e) {
			return new ArrayList<>();
		}

	}

	public DocumentFile getDocumentFileByLocalId(long Id)
	{
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"id = ?",
					new String[]{
							String.valueOf(Id)
					},null,null,"1");
			// An empty result makes get(0) throw, which turns into null.
			return dfs.get(0);
		}catch(Exception e)
		{
			return null;
		}


	}

	public DocumentFile getDocumentFileByDocumentFileId(long DocumentFileId) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					" document_file_id = ?",
					new String[]{
							String.valueOf(DocumentFileId)
					},null,null,"1");
			return dfs.get(0);
		}catch(Exception e)
		{
			return null;
		}

	}

	//Delete entire DocumentFile and associated DocumentAddons
	public void deleteDocumentFile(DocumentFile df)
	{
		List<DocumentAddon> das=null;
		// Remove the local file only if no Document still refers to it
		if(getDocumentbyLocation(df.getFileLocationLocal(),df.getFileLocationRemote())==null)
			try
			{
				File f=new File(df.getFileLocationLocal());
				boolean t=f.isDirectory();
				if(!t)
					f.delete();
			}
			catch(Exception e)
			{
				Log.e("DocumentFile","Could not Delete "+df.getFileLocationLocal());
			}
		df.Delete();
		// Addons are matched by the local row id of the file, which stays readable after Delete().
		das=FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document_file=? and is_deleted=?",df.getId()+"",0+""));

		for(int i=0;i<das.size();i++)
		{
			das.get(i).Delete();
		}


	}
	//Get List of DocumentFiles
	public List<DocumentFile> ListDocumentFiles() {
		try {
			return DocumentFile.find(DocumentFile.class,
					" is_deleted = ? ",
					String.valueOf(0));
		} catch (Exception e) {
			return null;
		}
	}

	public List<DocumentFile> ListDocumentFilesByDocument(Document doc) {
		try {
			// Returns null for another user's document or a failed query. The limit is large
			// enough to return every chapter, ordered by chapter number.
			if(doc.getUserId()==getUserId().longValue())
			return DocumentFile.find(DocumentFile.class,
					" document = ? and is_deleted = ? ",
					new String[]{String.valueOf(doc.getId()),String.valueOf(0)},null, "chapter_number ASC","9999999");

		} catch (Exception e) {
		}
		return null;
	}
	//Find DocumentFile based on local file location
	public DocumentFile findDocumentFileByLocation(String FileNameLocation) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"file_location_local = ? and is_deleted = ?",
					new String[]{
					String.valueOf(FileNameLocation),String.valueOf(0)},null,null,"1");

			return dfs.get(0);


		}catch(Exception e)
		{

			return null;
		}

	}

	//Find DocumentFile based on Document and local file location
	public DocumentFile findDocumentFileByLocation(Document doc, String FileNameLocation) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"document = ? and file_location_local = ? and is_deleted = ?",
					new String[]{
					"" + doc.getId(),String.valueOf(FileNameLocation),String.valueOf(0)

					},null,null,"1");
			return dfs.get(0);
		}
		 catch(Exception e)
		{
			return null;
		}

	}

	public DocumentFile addDocumentFileQuite(Document doc, int ChapterNo, String DocTitle, String locI, String locR) {
		DocumentFile df = new DocumentFile(
				doc,
				ChapterNo,
				DocTitle,
				locI, locR

		);
		df.save();


		return df;
	}

	//Get list of unsynced objects from device.
	public String getDeviceUpdatedDocumentFiles() {
		List<DocumentFile> dfs;
		dfs = DocumentFile.find(DocumentFile.class, "revision_number_data_local != revision_number_data_remote and document_file_id != 0");

		String Resp = "-1";
		int i;
		for (i = 0; i < dfs.size(); i++) {
			if(dfs.get(i).getDocument().getUserId()==getUserId().longValue())
			{
				// A file whose document was deleted is removed locally, but its id is still sent
				// so the server copy is returned and reconciled.
				if (dfs.get(i).getDocument().isDeleted())
					dfs.get(i).Delete();
				Resp += "," + dfs.get(i).getDocumentFileId();
			}
		}
		return Resp;

	}
	// Synchronize between Server and Device.
	public void DocumentFileSync() {
		long FSTime;
		if (cf.is_network_availble() == true) {
			try {

				// Get Last Time Synced with server
				FSTime = cf.getFromSharedPreferencesLong("LastDocumentFileSyncDevice", 0L);
				// Taken before any request, so edits made while this sync runs are newer than the
				// saved mark and are picked up next time.
				long ToBeSyncTime = System.currentTimeMillis();
				String docToBeUpdated = getDeviceUpdatedDocumentFiles();

				// Send the sync request to Server
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("method", "retrieve");
				// Device clock converted to server clock by subtracting the stored difference.
				data.put("modified_after", FSTime - getServerTimeDifference()+"");
				data.put("document_file_id_list", docToBeUpdated);

				Log.d("DocumentFileSyncReq", data.toString());
				String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data));
				Log.d("DocumentFileSyncResp", Response);
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONObject j;
				JSONArray jsonArray = new JSONArray(Response);

				for (int i = 0; i < jsonArray.length(); i++) {
					j = (JSONObject) jsonArray.get(i);

					DocumentFile df = getDocumentFileByDocumentFileId(j.getLong("document_file_id"));

					ProcessDocumentFile(j, df);
				}

				// A null list from a failed query throws in the loop below. The outer catch then
				// skips saving the sync time, so the next run covers the same period again.
				List<DocumentFile> dfs = ListDocumentFiles();
				//Update the rest
				for (int i = 0; i < dfs.size(); i++) {
					// Files of this user that never got a server id are pushed separately, because
					// the server cannot return them by id.
					if(dfs.get(i).getDocumentFileId()==0 && dfs.get(i).getDocument().getUserId()==getUserId().longValue())
					{
						UpdateDocumentFile(dfs.get(i));
					}
				}
				// Only reached when every step above succeeded; any exception leaves the previous
				// mark in place.
				cf.setSharedPreferencesLong("LastDocumentFileSyncDevice", ToBeSyncTime);
			} catch (Exception e) {
				Log.e("DocumentSubjectSync", Log.getStackTraceString(e));
			}
		}
	}



	//Process DocumentFile object obtained from server.
	private void ProcessDocumentFile(JSONObject j, DocumentFile df) {
		if (df == null) {
			AddDocumentFileToDevice(j);
		} else {
			long LastUpdatedTimeServer;
			try {
				// If the server timestamp cannot be read it counts as 0, so when both sides
				// changed, the device copy wins.
				LastUpdatedTimeServer = cf.DateStringToMillis(j.getString("last_updated_at"));// Now stored as Milliseconds
			} catch (Exception e) {
				e.printStackTrace();
				LastUpdatedTimeServer=0;
			}
			boolean DevUpd = false;
			boolean SerUpd = false;

			if (df.getRevisionNumberDataLocal() > df.getRevisionNumberDataRemote())
				DevUpd = true;

			try {
				if (j.getLong("revision_number_data") > df.getRevisionNumberDataRemote())
					SerUpd = true;
			} catch (Exception e) {
				e.printStackTrace();
				// An unreadable server revision counts as a server change, so the server copy is
				// applied unless the device also changed.
				SerUpd=true;
			}

			if (!SerUpd && DevUpd) {
				UpdateDocumentFileInServer(df);
			} else if (SerUpd && !DevUpd) {
				UpdateDocumentFileInDevice(j, df);
			} else if (SerUpd && DevUpd) {
				// Both sides changed. The device time is shifted to server time before comparing,
				// and the later edit wins. On equal times the server copy is applied.
				if (df.getModifiedTimeDevice()-getServerTimeDifference() > LastUpdatedTimeServer) // Latest Change in Device
					UpdateDocumentFileInServer(df);
				else
					UpdateDocumentFileInDevice(j, df);
			} else if (!SerUpd && !DevUpd)
				; // Nothing changed on either side
			else
				try {
					Log.d("DocumentSubjectSync", "MissedCase: ST" + LastUpdatedTimeServer + " DT:" + df.getModifiedTimeDevice() + " RR:" + j.getLong("revision_number_data") + " DRR:" + df.getRevisionNumberDataRemote() + " DRL:" + df.getRevisionNumberDataLocal());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	}

	public void AddDocumentFileToDevice(JSONObject j) {


		Log.d("DocumentFileTDAI", j.toString());
		try {
			if (j.getInt("is_deleted") == 0) {
				// Check if Document exists in Device
				Document d = getDocumentByDocumentId(j.getLong("document_id"));

				// A parent document missing locally is fetched and stored first. If the server has
				// none, the file is saved with a null document.
				if (d == null && j.getLong("document_id") > 0) {
					// Not found on device
					// Check if it exists in server
					JSONObject dObj = getDocumentFromServer(j.getLong("document_id"));
					if (dObj != null) {
						AddDocumentToDevice(dObj);
						d = getDocumentByDocumentId(j.getLong("document_id"));
					}
				}

				DocumentFile df = new DocumentFile(
						j.getLong("document_file_id"),
						d,
						j.getInt("chapter_number"),
						j.getString("title"),
						j.getLong("cloud_id"),
						j.getString("file_location_remote"),
						j.getLong("store_file_id"),
						j.getInt("is_deleted") == 0 ? false : true,
						"",
						"",
						j.getString("file_location_image_remote"),

						j.getLong("revision_number_file"),
						j.getLong("revision_number_file"),
						j.getLong("revision_number_data"),
						j.getLong("revision_number_data"),
						cf.DateStringToMillis(j.getString("last_updated_at")),
						cf.DateStringToMillis(j.getString("created_at"))
				);

				df.save();
				Log.d("DocumentFileTDAO", df.toJSON().toString());

			}
		} catch (Exception e) {
			cf.LogOutput("DocumentFileTDAE", e);
			e.printStackTrace();
		}
	}


	public void AddDocumentFileToServer(DocumentFile df) {
		DocumentFile ldf = DocumentFile.findById(DocumentFile.class, df.getId());

		// Uploads only a live file of the current user whose live document already has a server id
		// and which has no server id yet.
		if ((!ldf.getDocument().isDeleted() && ldf.getDocument().getDocumentId()>0 && !ldf.isDeleted() && ldf.getDocument().getUserId()==getUserId().longValue() && cf.is_network_availble() && (ldf.getDocumentFileId() == 0)))
		{
			Log.d("DocumentFileTSAI", ldf.toJSON().toString());
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("method", "add");
			data.put("document_id", ldf.getDocument().getDocumentId() + "");
			data.put("chapter_number", ldf.getChapterNumber() + "");
			data.put("title", ldf.getTitle());
			data.put("cloud_id", ldf.getCloudId()+"");
			data.put("store_file_id", ldf.getStoreFileId()+"");
			data.put("file_location_remote", ldf.getFileLocationRemote());
			data.put("file_location_image_remote", ldf.getFileLocationImageRemote());
			data.put("revision_number_file", ldf.getRevisionNumberFileLocal() + "");
			data.put("revision_number_data", ldf.getRevisionNumberDataLocal() + "");
			data.put("created_at", (ldf.getCreatedTimeDevice()-getServerTimeDifference()) + "");
			data.put("last_updated_at", (ldf.getModifiedTimeDevice()-getServerTimeDifference()) + "");
			data.put("is_deleted", (ldf.isDeleted() ? 1 : 0) + "");

			try {

				Log.d("DocumentFileTSAReq", data.toString());

				JSONObject j = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data)));
				Log.d("DocumentFileTSARes", j.toString());
				Log.d("APISyncCount", String.valueOf(APICount++));

				ldf.setDocumentFileId(j.getLong("document_file_id"));
				ldf.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
				// The server revision goes into both fields so the file counts as in sync.
				ldf.setRevisionNumberDataLocal(j.getLong("revision_number_data"));

				if (ldf.getDocumentFileId()>0 && !ldf.getFileLocationLocal().equals(""))
				{
					CloudFileDocumentFileSync(ldf);
				}
				Log.d("DocumentFileTSAO",j.toString());

			} catch (Exception e) {
				cf.LogOutput("DocumentFileTSAE", e);
				e.printStackTrace();
			}
		}
	}

	public void UpdateDocumentFileInDevice(JSONObject j, DocumentFile d) {
		try {
			Log.d("DocumentFileTDUI", j.toString());

			d.setDocumentFileId(j.getLong("document_file_id"));
			// The document is looked up by server id and becomes null if that document is not on
			// the device.
			d.setDocument(getDocumentByDocumentId(j.getLong("document_id")));
			d.setTitle(j.getString("title"));
			d.setChapterNumber(j.getInt("chapter_number"));
			d.setCloudId(j.getLong("cloud_id"));
			d.setFileLocationRemote(j.getString("file_location_remote"));
			d.setRevisionNumberFileRemote(j.getLong("revision_number_file"));

			d.setFileLocationImageRemote(j.getString("file_location_image_remote"));
			d.setStoreFileId(j.getLong("store_file_id"));


			d.setIsDeleted(j.getInt("is_deleted") == 0 ? false : true);

			d.setCreatedTimeDevice(cf.DateStringToMillis(j.getString("created_at")));
			d.setModifiedTimeDevice(cf.DateStringToMillis(j.getString("last_updated_at")));
			d.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
			d.setRevisionNumberDataLocal(j.getLong("revision_number_data"));

			Log.d("DocumentFileTDUI", d.toJSON().toString());
		} catch (Exception e) {
			cf.LogOutput("DocumentFileTDUE", e);
			e.printStackTrace();
		}
	}


}
