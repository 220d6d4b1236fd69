package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qstudyarea.CourseDetailActivity;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of subjects, each showing how many of its documents were added by the user and how many
 * are recommended. Tapping a card opens CourseDetailActivity.
 */
public class SubjectListAdapter extends RecyclerView.Adapter<SubjectListAdapter.ViewHolder> {
    String text;
    Context context;
    private List<DocumentSubject> documentSubjects;
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * Passed unchanged to the detail screen as the "is_archived" extra.
     */
    int isArchived=0;

    public SubjectListAdapter(Context context, List<DocumentSubject> documentSubjects, int isArchived) {
        this.context = context;
        this.documentSubjects = documentSubjects;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        this.isArchived = isArchived;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.card_subject_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        text = documentSubjects.get(pos).getSubjectName();
        List<Document> documents;
        ArrayList<Document> addedItems = new ArrayList<>();
        ArrayList<Document> recommended = new ArrayList<>();
        // array of book items added by user
        documents = qf.ListDocumentsBySubjectAndDocumentType(documentSubjects.get(pos), 0);

        // Recommendations are a JSON array of StoreBookItem stored under "recommendation_books".
        // It is reread and parsed on every bind; until CourseActivity first stores it, it is empty.
        String recommendedObjJson = cf.getFromSharedPreferences("recommendation_books", "[]");
        Gson gson = new Gson();
        StoreBookItem[] storeBookItems = gson.fromJson(recommendedObjJson, StoreBookItem[].class);
        List<StoreBookItem> recommendedBookList = gson.fromJson(recommendedObjJson, new TypeToken<List<StoreBookItem>>() {
        }.getType());

        // A document counts as recommended when its store id equals a recommended book's
        // store_book_id as text, so id 42 matches "42". Such documents are removed from
        // addedItems, so the two counts split the subject's documents between them.
        for (int i=0; i<documents.size(); i++){
            addedItems.add(documents.get(i));
            for (int j=0; j<recommendedBookList.size();j++){
                if (documents.get(i).getStoreId().equals(recommendedBookList.get(j).getStore_book_id() + "")) {
                    recommended.add(documents.get(i));
                    addedItems.remove(documents.get(i));
                    break;
                    // get the share prefernce json object, compare with the current book items.
                    // make a recommended list.. and match with addedItems. remove recommeded items from addeditems

                    }

                }


        }

        holder.subjectName.setText(documentSubjects.get(pos).getSubjectName());
        holder.addedItem.setText(addedItems.size() + " added " );
        holder.recommendedItem.setText(" | " + recommended.size() + " recommendation" );


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CourseDetailActivity.class);
                intent.putExtra("selected_subject", documentSubjects.get(pos).getSubjectName());
                // This is the adapter position at bind time.
                intent.putExtra("position",pos);
                intent.putExtra("is_archived",isArchived);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return documentSubjects.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView subjectName;
        CardView subjectList;
        TextView addedItem;
        TextView recommendedItem;




        public ViewHolder(View itemView) {
            super(itemView);
            subjectName = (TextView) itemView.findViewById(R.id.subject_name_list);
            subjectList = (CardView) itemView.findViewById(R.id.subject_list_card);
            addedItem =  (TextView) itemView.findViewById(R.id.added_item);
            recommendedItem =  (TextView) itemView.findViewById(R.id.recommended_item);

        }
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
    }

}
