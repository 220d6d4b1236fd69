package com.calveno.app.function;

import android.util.Log;

import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;
import com.calveno.app.model.OrderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalvenoFunction {

	private CommonFunctions cf;
	private int APICount = 0;

	public void UpdateDocumentSubject(final DocumentSubject documentSubjectDevicef) {
		// The row is re-read by local id, so the revision numbers compared below are the stored
		// ones, not those of the caller's copy.
		final DocumentSubject documentSubjectDevice = DocumentSubject.findById(DocumentSubject.class, documentSubjectDevicef.getId());
		if (cf.is_network_availble()) {
			// Network calls are not made on the UI thread. The same method runs again on a new
			// thread, which re-reads the row.
			if (!cf.isUIThread()) {
				// A subject id of 0 means the server has not seen the subject yet. A positive id
				// is only pushed when the local revision is ahead.
				if (documentSubjectDevice.getSubjectId() == 0) {
					AddDocumentSubjectToServer(documentSubjectDevice);
				} else if (documentSubjectDevice.getSubjectId() > 0
						&& documentSubjectDevice.getRevisionNumberDataLocal() > documentSubjectDevice.getRevisionNumberDataRemote()) {
					UpdateDocumentSubjectInServer(documentSubjectDevice);
				}

			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocumentSubject(documentSubjectDevice);
					}
				}).start();
			}

		}

	}


	public void OrderSync() {
		if (cf.is_network_availble()) {
			try {
				// This is taken before the request so that rows changed on the server while the
				// request runs fall after the stored mark and come back on the next sync.
				long updatedAt = System.currentTimeMillis();
				long LastSync = cf.getFromSharedPreferencesLong("LastOrderSyncDevice", 0L);

				HashMap parameters = new HashMap();

				parameters.put("method", "retrieve");

				// The device timestamp is shifted by getServerTimeDifference() before it goes to
				// the server, the same shift used in the other server-time comparisons. For
				// example, LastSync 1,000,000 with a difference of 5,000 sends 995,000.
				parameters.put("modified_after", String.valueOf(LastSync-getServerTimeDifference()));

				Log.d("OrderTDSReq", parameters.toString());

				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/order.php", parameters, false));
				// The response carries purchase keys and auth codes, so only its size is logged
				Log.d("OrderTDSResp", "length: " + (response == null ? 0 : response.length()));
				// This logs the count before the increment.
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONArray jsonArray = new JSONArray(response);

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject json_obj = (JSONObject) jsonArray.get(i);

					OrderItem OrderItem = getOrderItemById(json_obj.getLong("order_item_id"));

					if (OrderItem == null) {
						OrderItem = new OrderItem(json_obj.getLong("order_item_id"), //orderItemId
								json_obj.getLong("order_id"), //orderId
								json_obj.getLong("user_id"), //userId
								json_obj.getInt("product_type"), //productType
								json_obj.getLong("product_id"), // productId
								json_obj.getInt("duration"), // duration
								json_obj.getInt("qty"), // qty
								json_obj.getInt("purchase_encryption_type"), // encType
								json_obj.getString("purchase_encryption_key"), //encKey
								cf.encrypt(json_obj.getString("purchase_encryption_key")), //encKeyV2
								json_obj.getString("purchase_auth_code"), //authCode
								cf.DateStringToMillis(json_obj.getString("purchase_start_at")) - 15 * 60 * 1000, //startAt
								cf.DateStringToMillis(json_obj.getString("purchase_end_at")), //endAt
								json_obj.getInt("order_state"), //state
								cf.DateStringToMillis(json_obj.getString("order_created_at")), // createdAt
								cf.DateStringToMillis(json_obj.getString("order_payment_at")), // paymentAt
								cf.DateStringToMillis(json_obj.getString("order_modified_at"))); // modifiedAt
						OrderItem.save();
					} else {
						OrderItem.setOrderState(json_obj.getInt("order_state")); //state
						OrderItem.setProductType(json_obj.getInt("product_type")); //productType
						OrderItem.setProductId(json_obj.getInt("product_id")); // productId
						OrderItem.setDuration(json_obj.getInt("duration")); // duration
						OrderItem.setQty(json_obj.getInt("qty")); // qty
						OrderItem.setPurchaseEncryptionType(json_obj.getInt("purchase_encryption_type")); // encType
						OrderItem.setPurchaseEncryptionKey(json_obj.getString("purchase_encryption_key")); //encKey
						OrderItem.setPurchaseEncryptionKeyV2(cf.encrypt(json_obj.getString("purchase_encryption_key"))); //encKeyV2
						OrderItem.setPurchaseAuthCode(json_obj.getString("purchase_auth_code")); //authCode
						OrderItem.setPurchaseStartAt(cf.DateStringToMillis(json_obj.getString("purchase_start_at")) - 15 * 60 * 1000); //startAt
						OrderItem.setPurchaseEndAt(cf.DateStringToMillis(json_obj.getString("purchase_end_at"))); //endAt

						OrderItem.setOrderCreatedAt(cf.DateStringToMillis(json_obj.getString("order_created_at"))); // createdAt
						OrderItem.setOrderPaymentAt(cf.DateStringToMillis(json_obj.getString("order_payment_at"))); // paymentAt
						OrderItem.setOrderModifiedAt(cf.DateStringToMillis(json_obj.getString("order_modified_at"))); // modifiedAt
						OrderItem.save();
					}

				}

				// The mark is only stored after every row is saved. Any exception skips it, so the
				// next run asks again from the old point.
				cf.setSharedPreferencesLong("LastOrderSyncDevice", updatedAt);

			} catch (Exception e) {
				cf.LogOutput("OrderItemTDAE", e);
			}
		}
	}


	private OrderItem getOrderItemById(long orderItemId) {
		try {
			// The lookup is scoped to the current user. No match makes get(0) throw, and any
			// exception returns null, which makes OrderSync insert a new row.
			return (OrderItem) OrderItem.find(OrderItem.class, "user_id = ? and order_item_id = ?", String.valueOf(getUserId()), String.valueOf(orderItemId)).get(
					0);
		} catch (Exception e) {
			return null;
		}
	}


	public OrderItem getOrderItemByStoreId(int productType,long productId) {
		try {
			// This returns the newest order item (by order_modified_at) for this product with
			// order_state 3 whose purchase window contains the current time in server time. It
			// returns null when there is none.
			return (OrderItem) OrderItem
					.find(OrderItem.class, "user_id = ? and product_type = ? and  product_id = ? and order_state = ? and purchase_start_at<? and purchase_end_at>?",
							new String[]{String.valueOf(getUserId()), String.valueOf(productType), String.valueOf(productId), "3",
									String.valueOf(System.currentTimeMillis() - getServerTimeDifference()), String.valueOf(System.currentTimeMillis() -
									getServerTimeDifference())}, null, "order_modified_at DESC", "1").get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public void DocumentAssociatedDataSync(Document documentDevice, int sync_type) {
		Document documentDevicef = getDocumentByLocalId(documentDevice.getId());
		if ((documentDevicef != null) && (documentDevicef.getDocumentId() > 0) && (cf.is_network_availble())) {
			// sync_type 1 pulls and then pushes, 2 only pulls and 3 only pushes. Each phase has
			// its own try, so a failed pull does not stop the push.
			if (sync_type == 1 || sync_type == 2) {
				HashMap parameters = new HashMap();


				parameters.put("document_id", "" + documentDevicef.getDocumentId());
				try {
					Log.d("DocuAssDataSync", parameters.toString());
					String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_full.php", parameters));
					Log.d("DocuAssDataSync", new JSONObject(response).toString());
					JSONObject json_document = new JSONObject(response).getJSONObject("document");
					JSONArray jsonArray_DocumentFile = new JSONObject(response).getJSONArray("document_file");
					JSONArray jsonArray_DocumentAddon = new JSONObject(response).getJSONArray("document_addon");
					JSONArray jsonArray_DocumentTag = new JSONObject(response).getJSONArray("document_tag");

					ProcessDocument(json_document, documentDevicef);

					for (int i = 0; i < jsonArray_DocumentFile.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentFile.get(i);

						DocumentFile documentFileDevice = getDocumentFileByDocumentFileId(json_obj.getLong("document_file_id"));

						ProcessDocumentFile(json_obj, documentFileDevice);

					}
					for (int i = 0; i < jsonArray_DocumentAddon.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentAddon.get(i);

						DocumentAddon documentAddonDevice = getDocumentAddonByDocumentAddonId(json_obj.getLong("document_addon_id"));

						ProcessDocumentAddon(json_obj, documentAddonDevice);

					}

					for (int i = 0; i < jsonArray_DocumentTag.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentTag.get(i);

						DocumentTag documentTagDevice = getDocumentTagByDocumentTagId(json_obj.getLong("document_tag_id"));

						ProcessDocumentTag(json_obj, documentTagDevice);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (sync_type == 1 || sync_type == 3) {
				try {

					List<DocumentFile> documentFiles_Device = ListDocumentFilesByDocument(documentDevicef);
					for (int i = 0; i < documentFiles_Device.size(); i++) {

						// Only files not yet on the server (id 0) are pushed. All records are sent
						// before any cloud file sync starts.
						if (documentFiles_Device.get(i).getDocumentFileId() == 0) {
							UpdateDocumentFile(documentFiles_Device.get(i));
						}
					}
					for (int i = 0; i < documentFiles_Device.size(); i++) {

						if (documentFiles_Device.get(i).getDocumentFileId() == 0) {
							CloudFileDocumentFileSync(documentFiles_Device.get(i));
						}
					}

					List<DocumentAddon> documentAddons_Device = ListDocumentAddonsByDocument(documentDevicef);
					for (int i = 0; i < documentAddons_Device.size(); i++) {

						if (documentAddons_Device.get(i).getDocumentAddonId() == 0) {
							UpdateDocumentAddon(documentAddons_Device.get(i));
						}
					}
					List<DocumentTag> documentTags_Device = ListDocumentTagsByDocument(documentDevicef);
					for (int i = 0; i < documentTags_Device.size(); i++) {

						if (documentTags_Device.get(i).getDocumentTagId() == 0) {
							UpdateDocumentTag(documentTags_Device.get(i));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		} else {
			Log.d("Error", "Document is not synced or network not available");
		}
	}


	/**
	 * This pulls only the document and its files. Unlike DocumentAssociatedDataSync, it does not
	 * check the network or touch addons and tags.
	 */
	public void DocumentAssociatedDataSyncIntermediate(Document documentDevicef) {
		if (documentDevicef.getDocumentId() > 0) {
			HashMap parameters = new HashMap();


			parameters.put("document_id", "" + documentDevicef.getDocumentId());
			try {
				Log.d("DocuAssDataSync", parameters.toString());
				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_full.php", parameters));
				Log.d("DocuAssDataSync", new JSONObject(response).toString());
				JSONObject json_document = new JSONObject(response).getJSONObject("document");
				JSONArray jsonArray_DocumentFile = new JSONObject(response).getJSONArray("document_file");

				ProcessDocument(json_document, documentDevicef);

				for (int i = 0; i < jsonArray_DocumentFile.length(); i++) {
					JSONObject json_obj = (JSONObject) jsonArray_DocumentFile.get(i);

					DocumentFile documentFileDevice = getDocumentFileByDocumentFileId(json_obj.getLong("document_file_id"));

					ProcessDocumentFile(json_obj, documentFileDevice);

				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.d("Error", "Document is not synced");
		}
	}


	public Document getDocumentByLocalId(long id) {
		try {

			return (Document) Document.find(Document.class, "user_id = ? and id = ?", String.valueOf(getUserId()), String.valueOf(id)).get(0);

		} catch (Exception e) {
			return null;
		}
	}


	public Document getDocumentByDocumentId(long id) {
		try {

			return (Document) Document.find(Document.class, "user_id = ? and document_id = ?", String.valueOf(getUserId()), String.valueOf(id)).get(0);

		} catch (Exception e) {
			return null;
		}
	}


	public List<Document> ListDocuments() {
		// Documents with an empty location_local are left out. DeleteUnlinkedDocuments deletes
		// exactly that set.
		List<Document> Documents = Document.find(
				Document.class, "user_id = ? and is_deleted = ? and location_local != ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0), ""},
				null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC",
				null);
		return Documents;
	}

	public List<Document> ListDocumentsFull() {
		List<Document> Documents = Document.find(
				Document.class, "user_id = ? and is_deleted = ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0)},
				null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC",
				null);
		return Documents;
	}

	public List<Document> ListDocumentsBySubjectAndDocumentType(DocumentSubject s, int t) {

		List<Document> Documents;
		// A type of 0 means no type filter. The subject names "All Subjects" and "All" mean no
		// subject filter, and any other subject is matched by its local id.
		if (t == 0) {
			if (s.getSubjectName().equals("All Subjects") || s.getSubjectName().equals("All")) {
				Documents = Document.find(Document.class, "user_id = ? and is_deleted = ? ",
						new String[]{String.valueOf(getUserId()), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			} else {
				Documents = Document.find(Document.class, "user_id = ? and subject = ? and is_deleted = ?",
						new String[]{String.valueOf(getUserId()), String.valueOf(s.getId()), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			}
		} else {
			if (s.getSubjectName().equals("All Subjects") || s.getSubjectName().equals("All")) {
				Documents = Document.find(Document.class, "user_id = ? and document_type = ? and is_deleted = ?",
						new String[]{String.valueOf(getUserId()), String.valueOf(t), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			} else {
				Documents = Document.find(Document.class, "user_id = ? and subject = ? and document_type =? and is_deleted = ? ",
						new String[]{"" + getUserId(), "" + s.getId(), "" + t, String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			}
		}
		return Documents;
	}

	public void DeleteUnlinkedDocuments() {
		List<Document> deleted_documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and location_local = ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0), ""}, null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
		for (int k = 0; k < deleted_documents.size(); k++) {
			deleted_documents.get(k).Delete();
		}

	}


	public Document getDocumentbyLocation(String location, String location_remote) {

		Document documentf = null;

		// The local path is tried first. The remote location is only used when there was no local
		// match, and null is returned when neither matches.
		if ((location != null) && (!location.equals(""))) {

			String[] locationArguments = {String.valueOf(getUserId()), String.valueOf(0), location};

			try {
				documentf = (Document) Document.find(Document.class, "user_id = ? and is_deleted = ? and location_local = ?",
						locationArguments).get(0);
			} catch (Exception ev) {
			}
		}

		if ((location_remote != null) && (!location_remote.equals("")) && (documentf == null)) {

			String[] locationArguments = {String.valueOf(getUserId()), String.valueOf(0), location_remote};

			try {
				documentf = (Document) Document.find(Document.class, "user_id = ? and is_deleted = ? and location_remote = ?",
						locationArguments).get(0);
			} catch (Exception ev) {
			}
		}
		return documentf;
	}



	public List<Document> SearchDocuments(String query) {
		List<Document> table = ListDocumentsFull();
		List<Document> result = new ArrayList<Document>();
		List<Long> document_id = new ArrayList<Long>();

		for (Document doc : table
				) {
			// Title and local path are lowercased but the query is not, so a query with capitals
			// never matches here.
			if (ifnull(doc.getTitle()).toLowerCase().contains(query) || ifnull(doc.getLocationLocal()).toLowerCase().contains(query)) {
				result.add(doc);
				document_id.add(doc.getId());
			}
		}

		List<Document> result_tags = getDocumentsByTag(query);

		for (Document doc : result_tags
				) {
			// Tag matches are appended after the title and path matches, and duplicates are
			// dropped by local id.
			if (!document_id.contains(doc.getId())) {
				document_id.add(doc.getId());
				result.add(doc);
			}
		}
		return result;
	}



	public void deleteDocument(final Document d) {
		d.Delete();
		// File errors are swallowed so that the database cleanup below still runs.
		try {
			File file = new File(d.getLocationLocal());
			if (!file.isDirectory()) {
				file.delete();
			} else { cf.deleteDir(file);
			}
			new File(d.getLocationImageLocal()).delete();
		} catch (Exception e) {
		}

		// The related rows are collected here so that the background thread pushes the same rows
		// that were deleted locally.
		final List<DocumentTag> tags = getTags(d);

		for (int i = 0; i < tags.size(); i++) {
			tags.get(i).Delete();
		}

		final List<DocumentAddon> addons = ListDocumentAddonsByDocument(d);

		for (int i = 0; i < addons.size(); i++) {
			addons.get(i).Delete();
		}

		final List<DocumentAddon> addons_dest = ListDocumentAddonsByDestinationDocument(d);

		for (int i = 0; i < addons_dest.size(); i++) {
			addons_dest.get(i).Delete();
		}

		final List<DocumentFile> documentfile = getDocumentFileByLocation(d.getLocationLocal());
		for (int i = 0; i < documentfile.size(); i++) {
			documentfile.get(i).Delete();
		}

		// The server updates run off the calling thread because they use the network.
		new Thread(new Runnable() {
			public void run() {

				UpdateDocument(d);

				List<DocumentFile> documentfile2 = ListDocumentFilesByDocument(d);
				for (int i = 0; i < documentfile2.size(); i++) {
					deleteDocumentFile(documentfile2.get(i));
				}

				for (int i = 0; i < documentfile.size(); i++) {
					UpdateDocumentFile(documentfile.get(i));
				}
				for (int i = 0; i < documentfile.size(); i++) {
					CloudFileDocumentFileSync(documentfile.get(i));
				}
				for (int i = 0; i < tags.size(); i++) {
					UpdateDocumentTag(tags.get(i));
				}

				for (int i = 0; i < addons.size(); i++) {
					UpdateDocumentAddon(addons.get(i));
				}

				for (int i = 0; i < addons_dest.size(); i++) {
					UpdateDocumentAddon(addons_dest.get(i));
				}
			}
		}).start();

	}


	public Document addDocumentQuite(String title, String remote, int type, DocumentSubject subject, String thumbnail, String description) {
		// The document is only saved on the device; it is not sent to the server here.
		final Document latest = new Document(getUserId().longValue(), title, remote, type, subject, thumbnail, description);
		latest.save();
		return latest;
	}



	public void UpdateDocument(final Document documentDevicef) {
		final Document documentDevice = Document.findById(Document.class, documentDevicef.getId());
		if (cf.is_network_availble()) {
			if (!cf.isUIThread()) {
				if (documentDevice.getDocumentId() == 0) {
					AddDocumentToServer(documentDevice);
				} else if (documentDevice.getRevisionNumberDataLocal() > documentDevice.getRevisionNumberDataRemote() && documentDevice.getDocumentId() > 0) {
					UpdateDocumentInServer(documentDevice);
				}
				// The row is re-read after the add or update, so a document id stored by that step
				// is seen. Cloud sync only runs once the document has a server id.
				Document documentDevice1 = Document.findById(Document.class, documentDevice.getId());
				if (documentDevice1.getDocumentId() > 0) {
					CloudFileDocumentSync(documentDevice1);
				}
			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocument(documentDevice);
					}
				}).start();
			}

		}

	}

	/**
	 * Unlike UpdateDocument, this uses the caller's object without re-reading it and never starts
	 * cloud sync.
	 */
	public void UpdateDocumentNonCloud(final Document documentDevice) {
		if (cf.is_network_availble()) {
			if (!cf.isUIThread()) {
				if (documentDevice.getDocumentId() == 0) {
					AddDocumentToServer(documentDevice);
				} else if (documentDevice.getRevisionNumberDataLocal() > documentDevice.getRevisionNumberDataRemote() && documentDevice.getDocumentId() > 0) {
					UpdateDocumentInServer(documentDevice);
				}
			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocumentNonCloud(documentDevice);
					}
				}).start();
			}

		}

	}


	public String getDeviceUpdatedDocuments() {
		// The "-1" seed keeps the list non-empty. For example, documents 12 and 40 give
		// "-1,12,40".
		String document_id_list = "-1";
		// Only documents that already have a server id and whose local and remote revisions differ
		// are listed.
		List<Document> documents = Document.find(Document.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and document_id!=0",
				String.valueOf(getUserId()));
		for (int i = 0; i < documents.size(); i++) {
			document_id_list += "," + documents.get(i).getDocumentId();
		}
		return document_id_list;
	}


	public void DocumentSync() {
		if (cf.is_network_availble()) {
			try {
				long LastSync = cf.getFromSharedPreferencesLong("LastDocumentSyncDevice", 0L);

				long updatedAt = System.currentTimeMillis();

				String document_id_list = getDeviceUpdatedDocuments();

				HashMap<String, String> parameters = new HashMap<String, String>();

				parameters.put("method", "retrieve");

				parameters.put("modified_after", String.valueOf(LastSync-getServerTimeDifference()));

				// The ids of locally changed documents are sent along with the modified_after
				// filter.
				parameters.put("document_id_list", document_id_list);


				Log.d("DocumentSyncReq", parameters.toString());
				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", parameters,false));
				Log.d("DocumentSyncResp", response);
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONArray jsonArray = new JSONArray(response);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json_obj = (JSONObject) jsonArray.get(i);

					Document documentDevice = getDocumentByDocumentId(json_obj.getLong("document_id"));

					ProcessDocument(json_obj, documentDevice);

				}


				// After pulling, documents that have never reached the server (document id 0) are
				// uploaded.
				List<Document> documents_Device = ListDocumentsFull();
				for (int i = 0; i < documents_Device.size(); i++) {

					if (documents_Device.get(i).getDocumentId() == 0) {
						UpdateDocument(documents_Device.get(i));
					}
				}
				cf.setSharedPreferencesLong("LastDocumentSyncDevice", updatedAt);
			} catch (Exception e) {
				Log.e("DocumentSync",Log.getStackTraceString(e));
			}
		}
	}


	private void ProcessDocument(JSONObject json_obj, Document documentDevice) {

		if (documentDevice == null) {
			AddDocumentToDevice(json_obj);

		} else {

			boolean Q1 = false;
			boolean Q2 = false;
			long LUAtime=0;
			try {
				// If last_updated_at cannot be parsed, LUAtime stays 0, and in case 3 the device
				// copy then wins whenever its shifted modified time is above 0.
				LUAtime =  cf.DateStringToMillis(json_obj.getString("last_updated_at"));
			} catch (Exception EUAtimeD) {EUAtimeD.printStackTrace();}
			long RDRdada_L = documentDevice.getRevisionNumberDataLocal();
			long RDRdada_R = documentDevice.getRevisionNumberDataRemote();
			long RRnd = 0;
			if (RDRdada_L > RDRdada_R) {
				Q1 = true;
			} else {
				Q1 = false;
			}
			try {RRnd = json_obj.getLong("revision_number_data");
				if (RRnd > documentDevice.getRevisionNumberDataRemote()) {
					Q2 = true;
				} else {
					Q2 = false;
				}
			} catch (Exception RRExp) {
				// A missing or unreadable revision_number_data is treated as a newer server copy,
				// so the document is pulled or conflict-checked rather than skipped.
				Q2 = true;}
			// Q1 means local edits not yet sent (local revision ahead of remote); Q2 means the
			// server revision is ahead of the last one seen. Case 1 pushes, case 2 pulls, case 3
			// is a conflict settled by time, and case 4 leaves the row as it is.
			if (Q2 == false && Q1 == true) {
				//Case1
				UpdateDocumentInServer(documentDevice);
			} else if (Q2 == true && Q1 == false) {
				//Case2
				UpdateDocumentInDevice(json_obj, documentDevice);
			} else if (Q2 == true && Q1 == true) {
				//Case3
				if (documentDevice.getModifiedTimeDevice()-getServerTimeDifference() > LUAtime) {
					// In a conflict, the later edit wins: the device modified time, shifted into
					// server time, against the server's last_updated_at.
					UpdateDocumentInServer(documentDevice);
				} else {
					UpdateDocumentInDevice(json_obj, documentDevice);
				}
			} else if (Q2 == false && Q1 == false) {
				//Case4
			} else {
				try {
					Log.d("DocumentSync", "MissedCase: ST" + LUAtime + " DT:" + documentDevice.getModifiedTimeDevice() + " RR:" + json_obj.getLong
							("revision_number_data") + " DRR:" + documentDevice.getRevisionNumberDataRemote() + " DRL:" + documentDevice
							.getRevisionNumberDataLocal());
				} catch (Exception EE) {
				}
				//MissedCase
			}
		}

	}

}
