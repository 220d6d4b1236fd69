package com.calveno.app.function;
import android.content.Context;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import com.calveno.app.R;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class CalvenoFunction {

	private Context context;
	private CommonFunctions cf;
	private int APICount = 0;

	private String GetCloudServerAddress() {
		String CloudServerName = context.getResources().getString(R.string.DEFAULT_CLOUD_URL);
		getRemembermeCode();
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("method", "GetUserCloudService");
		try {
			String responseText = "";
			Log.d("FileSyncReq", nameValuePairs.toString());
			responseText = cf.GetRequest(getWebsiteUrl() + "/sync/cloud_file.php", nameValuePairs);
			responseText = cf.decrypt(responseText);
			// The response carries the remember-me code, so only its length is logged
			Log.d("FileSyncResp", String.valueOf(responseText.length()));
			Log.d("APISyncCount", String.valueOf(APICount++));
			JSONObject json = new JSONObject(responseText);
			CloudServerName = json.getString("url");
			// The value is unused, but a missing "remember_me" key throws here, which skips the
			// quota updates below; the URL read just above is still saved.
			json.getString("remember_me");
			if (json.has("cloud_space_used")) {
				cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
			}
			if (json.has("cloud_space_total")) {
				cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
			}
		} catch (Exception e) {
		}
		// Runs even when the request fails, so CloudURL then holds the resource default and later
		// calls never read a missing value.
		cf.setSharedPreferences("CloudURL", CloudServerName);
		return CloudServerName;
	}

	public void CloudFileSync() {
		// Refreshes CloudURL and the quota first, because every request below reads the URL from
		// shared preferences.
		GetCloudServerAddress();
		getRemembermeCode();

		List<Document> dList = Document.find(Document.class, "user_id = ? and is_deleted = ?", new String[] {
				String.valueOf(getUserId()), String.valueOf(0)
		}, null, null, null);
		// All documents sync before any of their files, so a file matched to a document can reuse
		// that document's remote location.
		for (int i = 0; i < dList.size(); i++) {
			Document d = dList.get(i);
			CloudFileDocumentSync(d);
			CloudDownloadDocumentThumbnail(d);
		}
		for (int i = 0; i < dList.size(); i++) {
			List<DocumentFile> dfList = ListDocumentFilesByDocument(dList.get(i));
			for (int i1 = 0; i1 < dfList.size(); i1++) {
				CloudFileDocumentFileSync(dfList.get(i1));
			}
		}
		// Deleted documents still holding a remote or local location. A NULL location never
		// matches "!=" in SQL, so such rows are left out.
		List<Document> dList1 = Document.find(Document.class, "user_id = ? and is_deleted = ? and (location_remote != ? or location_local != ?)", new String[] {
				String.valueOf(getUserId()), String.valueOf(1), "", ""
		}, null, null, null);

		for (int i = 0; i < dList1.size(); i++) {
			Log.d("CloudDocumentDel", "" + i);
			Document d = dList1.get(i);
			if (!d.getLocationRemote().equals("")) {
				cloudDeleteDocument(d);
			}
			if (!d.getLocationLocal().equals("")) {
				try {
					File file = new File(d.getLocationLocal());
					if (!file.isDirectory()) {
						file.delete();
					} else {
						cf.deleteDir(file);
					}
					// A null thumbnail path throws here, and the catch then leaves the local
					// location set.
					File file1 = new File(d.getLocationImageLocal());
					if (file1.exists()) {
						file1.delete();
					}
					d.setLocationLocal("");
				} catch (Exception e) {
				}
			}
			List<DocumentFile> dfList = ListDocumentFilesByDocument(d);
			for (int i1 = 0; i1 < dfList.size(); i1++) {
				CloudFileDocumentFileSync(dfList.get(i1));
			}
		}
	}

	private void CloudDownloadDocumentThumbnail(Document d) {
		try {
			// Downloads only when the local thumbnail path is empty or missing on disk and a
			// remote thumbnail exists; a null local path skips the download.
			if (d != null && d.getLocationImageLocal() != null && (d.getLocationImageLocal().equals("") || !new File(d.getLocationImageLocal()).exists()) && (d.getLocationImageRemote() != null && !d.getLocationImageRemote().equals(""))) {
				String CloudServerName = cf.getFromSharedPreferences("CloudURL");
				String remember_me = getRemembermeCode();
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));

				try {
					if (!d.getLocationImageRemote().equals("")) {
						nameValuePairs.put("method", "download_thumb");

						File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
						if (!file.exists() || !file.isDirectory()) {
							file.mkdirs();
						}
						// The folder uses the local row id, while the request carries the server
						// document_id.
						d.setLocationImageLocalQuite(cf.PostDownload(CloudServerName, get_download_path() + "userfiles/" + d.getId() + "/" + "_thumb.jpg", nameValuePairs, false));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void NetworkCloudFileDocumentSync(final Document doc) {
		if (!cf.is_network_availble()) {
			new Thread(new Runnable() {
				public void run() {
					CloudFileDocumentSync(doc);
				}
			}).start();
		}
	}

	public void CloudFileDocumentSync(Document in_d) {
		// Re-reads the row, so the fields of the passed instance are ignored. A missing row makes
		// d null, and the next branch throws into the silent catch.
		Document d = Document.findById(Document.class, in_d.getId());
		try {
			cf.getFromSharedPreferences("CloudURL");
			getRemembermeCode();
			// The branches run in order: upload a never-uploaded local copy, adopt a remote web
			// link when there is no local copy, upload when local is newer (local 3, remote 2), or
			// adopt a newer remote web link. A newer remote that is not a web link is not
			// downloaded here.
			if (d != null && d.getLocationLocal() != null && d.getLocationRemote() != null && d.getDocumentId() > 0 && !d.getLocationLocal().equals("") && d.getLocationRemote().equals("")) {
				CloudUploadDocument(d);
			} else if (d.getDocumentId() > 0 && d.getLocationLocal().equals("") && !d.getLocationRemote().equals("") && cf.is_weblink(d.getLocationRemote())) {
				d.setLocationLocalQuite(d.getLocationRemote());
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
			} else if (d.getDocumentId() > 0 && d.getRevisionNumberFileLocal() > d.getRevisionNumberFileRemote() && !d.getLocationLocal().equals("")) {
				CloudUploadDocument(d);
			} else if (d.getDocumentId() > 0 && d.getRevisionNumberFileLocal() < d.getRevisionNumberFileRemote() && cf.is_weblink(d.getLocationRemote())) {
				d.setLocationLocalQuite(d.getLocationRemote());
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
			}
		} catch (Exception e) {

		}
	}
	public void CloudFileDocumentFileSync(DocumentFile in_df) {
		try {
			DocumentFile df = DocumentFile.findById(DocumentFile.class, in_df.getId());
			// Files are synced only once both the file and its document have server ids above
			// zero.
			if (df == null || df.getDocument() == null || df.getDocument().getDocumentId() <= 0 || df.getDocumentFileId() <= 0) {
				Log.d("ERROR", "DocumentFile is not yet synced");
				return;
			}

			cf.getFromSharedPreferences("CloudURL");
			getRemembermeCode();
			if (!df.isDeleted()) {
				Document matchedDocument = null;
				if (df.getFileLocationLocal() != null && !df.getFileLocationLocal().equals("")) {
					matchedDocument = getDocumentbyLocation(df.getFileLocationLocal(), df.getFileLocationRemote());
				}
				// A matched document with a different remote location wins: the file takes that
				// location and is updated on the server instead of uploaded.
				if (matchedDocument != null && !matchedDocument.getLocationRemote().equals("") && !df.getFileLocationRemote().equals(matchedDocument.getLocationRemote())) {
					df.setFileLocationRemote(matchedDocument.getLocationRemote());
					UpdateDocumentFileInServer(df);
				} else {
					if (matchedDocument == null && df.getDocumentFileId() > 0 && !df.getFileLocationLocal().equals("") && df.getFileLocationRemote().equals("")) {
						cloudUploadDocumentFile(df);
					} else if (matchedDocument == null && df.getDocumentFileId() > 0 && df.getFileLocationLocal().equals("") && !df.getFileLocationRemote().equals("") && cf.is_weblink(df.getFileLocationRemote())) {
						df.setFileLocationLocalQuite(df.getFileLocationRemote());
						df.setRevisionNumberFileLocal(df.getRevisionNumberFileRemote());
					} else if (matchedDocument == null && df.getRevisionNumberFileLocal() > df.getRevisionNumberFileRemote() && !df.getFileLocationLocal().equals("")) {
						cloudUploadDocumentFile(df);
					} else if (matchedDocument == null && df.getRevisionNumberFileLocal() < df.getRevisionNumberFileRemote() && !df.getFileLocationRemote().equals("") && cf.is_weblink(df.getFileLocationRemote())) {
						df.setFileLocationLocalQuite(df.getFileLocationRemote());
						df.setRevisionNumberFileLocal(df.getRevisionNumberFileRemote());
					}
				}
			} else {
				// A null local path throws here, and the outer catch ends the call.
				File file = new File(df.getFileLocationLocal());
				Document matchedDocument = getDocumentbyLocation(df.getFileLocationLocal(), df.getFileLocationRemote());
				// A file matched to a document is never deleted remotely or locally, since the
				// document may still use that location.
				if (!df.getFileLocationRemote().equals("") && matchedDocument == null) {
					cloudDeleteDocumentFile(df);
				}
				if (!df.getFileLocationLocal().equals("") && matchedDocument == null) {
					try {
						// The local path is cleared only when a regular file was found.
						if (file.exists() && !file.isDirectory()) {
							df.setFileLocationLocal("");
							file.delete();
						}
						File file1 = new File(df.getFileLocationImageLocal());
						if (file1.exists() && !file1.isDirectory()) {
							file1.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isDocumentUploaded(Document checkDocument) {
		if (!checkDocument.getLocationRemote().equals("")) {
			return true;

		} else {
			return false;
		}
	}
	public boolean isDocumentFileUploaded(DocumentFile checkDocumentFile) {
		if (!checkDocumentFile.getFileLocationRemote().equals("")) {
			return true;

		} else {
			return false;
		}
	}

	public boolean isInDocumentList(Document document, List<Document> sourceDocuments) {
		for (int i = 0; i < sourceDocuments.size(); i++) {
			if (sourceDocuments.get(i).getId() == document.getId()) {
				return true;
			}
		}
		return false;
	}

	public void CloudUploadDocument(Document d) {
		Log.d("cloudUploadDocument", d.toJSON().toString());
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		// Three cases: a local regular file is uploaded with its thumbnail, a web link is recorded
		// as the remote location, and a directory uploads only its thumbnail, which must exist on
		// disk.
		if (!d.getExtension().equals("dir")) {
			Log.d("CloudFileTSUI", d.toJSON().toString());
			if (d.getDocumentId() > 0 && !cf.is_weblink(d.getLocationLocal()) && !new File(d.getLocationLocal()).isDirectory()) {
				if (CanCloudUpload()) {
					HashMap<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("user_id", String.valueOf(getUserId()));
					nameValuePairs.put("rememberme", remember_me);
					nameValuePairs.put("method", "upload");
					nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
					nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
					nameValuePairs.put("document_file", "file://" + d.getLocationLocal());
					if (!d.getLocationImageLocal().equals("")) {
						nameValuePairs.put("document_file_thumbnail", "file://" + d.getLocationImageLocal());
					}
					try {
						String responseText = "";
						Log.d("CloudFileTSUReq", CloudServerName + " " + nameValuePairs.keySet().toString());
						responseText = cf.PostRequest(CloudServerName, nameValuePairs);
						responseText = cf.decrypt(responseText);
						Log.d("CloudFileTSUResp", responseText);
						Log.d("APISyncCount", String.valueOf(APICount++));
						JSONObject json = new JSONObject(responseText);
						if (json.getInt("status") == 200) {
							// A missing key throws here and skips the quota update and
							// UpdateDocument.
							d.setLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
							d.setLocationRemoteUpdate(json.getString("document_file_cloud_location"));
							// Matching the revisions stops the next sync from seeing local as
							// newer.
							d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
							if (json.has("cloud_space_used")) {
								cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
							}
							if (json.has("cloud_space_total")) {
								cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
							}
							UpdateDocument(d);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (d.getDocumentId() > 0 && cf.is_weblink(d.getLocationLocal())) {
				// Web links are not uploaded; the link itself becomes the remote location.
				d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
				d.setLocationRemoteUpdate(d.getLocationLocal());
				UpdateDocumentInServer(d);
			}
		} else if (d.getDocumentId() > 0 && !cf.is_weblink(d.getLocationLocal()) && new File(d.getLocationLocal()).isDirectory() && !d.getLocationImageLocal().equals("") && new File(d.getLocationImageLocal()).exists()) {
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("user_id", String.valueOf(getUserId()));
			nameValuePairs.put("rememberme", remember_me);
			nameValuePairs.put("method", "upload");
			nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
			nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
			nameValuePairs.put("document_file_thumbnail", "file://" + d.getLocationImageLocal());
			try {
				String responseText = "";
				Log.d("CloudFileTSUReq", CloudServerName + " " + nameValuePairs.keySet().toString());
				responseText = cf.PostRequest(CloudServerName, nameValuePairs);
				responseText = cf.decrypt(responseText);
				Log.d("CloudFileTSUResp", responseText);
				Log.d("APISyncCount", String.valueOf(APICount++));
				JSONObject json = new JSONObject(responseText);
				if (json.getInt("status") == 200) {
					d.setLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
					d.setLocationRemoteUpdate(json.getString("document_file_cloud_location"));
					d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
					if (json.has("cloud_space_used")) {
						cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
					}
					if (json.has("cloud_space_total")) {
						cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
					}
					UpdateDocument(d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d("cloudUploadDocument", "Unable to Upload Collate as a file");
		}
	}

	public boolean CanCloudUpload() {
		// Upload is allowed while any quota remains; the file size is not compared with the
		// remainder. With no stored total the default is 512 * 1024 * 1024 = 536,870,912 bytes, so
		// with nothing used, 536,870,912 bytes remain.
		return (cf.getFromSharedPreferencesLong("cloud_space_total", 512 * 1024 * 1024) - cf.getFromSharedPreferencesLong("cloud_space_used", 0)) > 0;
	}
	public void CloudDownloadDocument(Document d) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		// Web links and directories need no request. A web link is mirrored into the local
		// location, and a directory gets nothing.
		if (cf.is_weblink(d.getLocationRemote()) || d.getExtension().equals("dir")) {
			if (cf.is_weblink(d.getLocationRemote()) && !d.getExtension().equals("dir")) {
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
				d.setLocationLocalQuite(d.getLocationRemote());
			} else if (d.getExtension().equals("dir")) {
				cf.is_weblink(d.getLocationRemote());
			}
		} else {
			int nid = getNotificationId();
			NotificationCompat.Builder mBuilder = NotificationCreate(nid);
			NotificationEdit(nid, mBuilder, d.getTitle(), "Downloading ....");

			Log.d("CloudFileTDDI", d.toJSON().toString());
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("user_id", String.valueOf(getUserId()));
			nameValuePairs.put("rememberme", remember_me);
			nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
			nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
			try {
				if (!d.getLocationRemote().equals("")) {
					nameValuePairs.put("method", "download");
					File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdirs();
					}
					// Saved as userfiles/<id>/<id> under the download path. The revision is copied
					// only when PostDownload returns without throwing.
					d.setLocationLocalQuite(cf.PostDownload(CloudServerName, get_download_path() + "userfiles/" + d.getId() + "/" + d.getId(), nameValuePairs, false));
					d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			NotificationEdit(nid, mBuilder, d.getTitle(), "Downloading Document Thumbnail....");
			try {
				if (!d.getLocationImageRemote().equals("")) {
					// Reuses the same parameters with only the method changed.
					nameValuePairs.put("method", "download_thumb");
					File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdirs();
					}
					// The thumbnail path is the document's local location with "_thumb.jpg"
					// appended.
					d.setLocationImageLocalQuite(cf.PostDownload(CloudServerName, d.getLocationLocal() + "_thumb.jpg", nameValuePairs, false));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			NotificationEdit(nid, mBuilder, d.getTitle(), "Document Download Complete");
			NotificationCancel(nid);
		}
	}
	private void cloudDeleteDocument(Document d) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		Log.d("CloudFileTDDelI", d.toJSON().toString());
		if (d.isDeleted()) {
			// Web-link documents have nothing stored remotely, so both locations are cleared
			// without a request.
			if (cf.is_weblink(d.getLocationLocal())) {
				d.setLocationRemote("");
				d.setLocationLocal("");
			} else {
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
				nameValuePairs.put("method", "delete");

				try {
					String responseText = "";
					Log.d("CloudFileTDDelReq", nameValuePairs.keySet().toString());
					responseText = cf.PostRequest(CloudServerName, nameValuePairs);
					responseText = cf.decrypt(responseText);
					Log.d("CloudFileTDDelResp", responseText);
					Log.d("APISyncCount", String.valueOf(APICount++));
					JSONObject json = new JSONObject(responseText);
					// Remote locations are cleared only on status 200, so a failed delete is
					// retried by the next sync.
					if (json.getInt("status") == 200) {
						d.setLocationRemote("");
						d.setLocationImageRemote("");
						if (json.has("cloud_space_used")) {
							cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
						}
						if (json.has("cloud_space_total")) {
							cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void cloudUploadDocumentFile(DocumentFile df) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		Log.d("CloudFileTSUI", df.toJSON().toString());
		if (df.getDocumentFileId() > 0 && !cf.is_weblink(df.getFileLocationLocal()) && !new File(df.getFileLocationLocal()).isDirectory()) {
			if (CanCloudUpload()) {
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("method", "upload");
				nameValuePairs.put("revision_number_file", String.valueOf(df.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_file_id", String.valueOf(df.getDocumentFileId()));
				nameValuePairs.put("document_file", "file://" + df.getFileLocationLocal());
				if (!df.getFileLocationImageLocal().equals("") && new File(df.getFileLocationImageLocal()).exists()) {
					nameValuePairs.put("document_file_thumbnail", "file://" + df.getFileLocationImageLocal());
				}
				try {
					String responseText = "";
					Log.d("CloudFileTSUReq", nameValuePairs.keySet().toString());
					responseText = cf.PostRequest(CloudServerName, nameValuePairs);
					responseText = cf.decrypt(responseText);
					Log.d("CloudFileTSUResp", responseText);
					Log.d("APISyncCount", String.valueOf(APICount++));
					JSONObject json = new JSONObject(responseText);
					if (json.getInt("status") == 200) {
						// Remote locations and the remote revision change only when a thumbnail
						// location comes back, so the local revision stays ahead and the next sync
						// uploads again. The quota is stored either way.
						if (!json.getString("document_file_thumbnail_cloud_location").equals("")) {
							df.setFileLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
							df.setFileLocationRemoteUpdate(json.getString("document_file_cloud_location"));
							df.setRevisionNumberFileRemote(df.getRevisionNumberFileLocal());
						}
						if (json.has("cloud_space_used")) {
							cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
						}
						if (json.has("cloud_space_total")) {
							cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
						}
						UpdateDocumentFile(df);
						// The parent document's remote location is forced to
						// "/<userId>/<documentId>/"; for user 7 and document 42 that is "/7/42/".
						if (!df.getDocument().getLocationRemote().equals("/" + getUserId() + "/" + df.getDocument().getDocumentId() + "/")) {
							df.getDocument().setLocationRemoteUpdate("/" + getUserId() + "/" + df.getDocument().getDocumentId() + "/");
							UpdateDocument(df.getDocument());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (df.getDocumentFileId() > 0 && cf.is_weblink(df.getFileLocationLocal())) {
			df.setRevisionNumberFileRemote(df.getRevisionNumberFileLocal());
			df.setFileLocationRemoteUpdate(df.getFileLocationLocal());
			UpdateDocumentFileInServer(df);
		}
	}
}
