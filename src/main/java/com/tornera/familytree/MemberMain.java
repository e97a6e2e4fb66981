/*
 * Lists Members joined to their parent row, in one of two modes. In the flat mode, every member
 * can be searched and the list is ordered by name. In tree mode, treePath holds the chain of
 * members tapped so far and only the children of the last one show, ordered by DOB. Taps, Back and
 * search edits change treePath or the filter, and then LoadMembers rebuilds the cursor, the header
 * and the Open button. Viewing or adding a member starts MemberMaster for a result, and the list
 * reloads on return.
 */
package com.tornera.familytree;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Option=ALL lists every local member with a search box. Option=TREE starts at the members with
 * no parent; tapping a member shows its children, Back goes one level up.
 */
public class MemberMain extends AppCompatActivity {
    /**
     * The request code for MemberMaster; any return with it reloads the list, whatever the result
     * code.
     */
    static Integer RESULT_MEMBER = 20;
    DBHelper mydb;
    ListView MemberListView;
    EditText EdSearch;
    TextView tvTreeParent;
    View btnOpen;
    /**
     * Only "TREE" changes behaviour; any other value gives the flat list.
     */
    String Option = "ALL";
    /** TREE: the ids of the members walked down to, the last one is the member whose children show. */
    ArrayList<String> treePath = new ArrayList<>();
    /**
     * Kept index by index in step with treePath: pushed and popped together, and the last name
     * titles the header.
     */
    ArrayList<String> treeNames = new ArrayList<>();
    SimpleCursorAdapter MemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_main);
        mydb = new DBHelper(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) Option = extras.getString("Option", "ALL");
        setTitle(Option.equals("TREE") ? "Family Tree" : "Members");

        MemberListView = findViewById(R.id.listViewAccs);
        EdSearch = findViewById(R.id.editTextSearch);
        tvTreeParent = findViewById(R.id.tvTreeParent);
        btnOpen = findViewById(R.id.buttonOpen);

        MemAdapter = new SimpleCursorAdapter(this, R.layout.member_list, null,
                new String[]{"_id", "MEM_NAME", "PLACE", "PARENT_NAME", "LIFE_STATUS", "IMAGE1"},
                new int[]{R.id.RecID, R.id.MastName, R.id.Desccription, R.id.tvParent, R.id.tvlife, R.id.imageviewphoto}, 0);
        // Binds the life marker and the photo; all other views keep the adapter's default text
        // binding.
        MemAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int col) {
                if (view.getId() == R.id.tvlife) {
                    // A LIFE_STATUS above 0 hides the marker while keeping its space; 0 shows it.
                    view.setVisibility(cursor.getInt(col) > 0 ? View.INVISIBLE : View.VISIBLE);
                    return true;
                }
                if (view.getId() == R.id.imageviewphoto) {
                    // A missing or empty blob clears the image, so a reused row view does not keep
                    // another member's photo.
                    byte[] image = cursor.getBlob(col);
                    ((ImageView) view).setImageBitmap(image == null || image.length == 0 ? null
                            : BitmapFactory.decodeByteArray(image, 0, image.length));
                    return true;
                }
                return false;
            }
        });
        MemberListView.setAdapter(MemAdapter);
        // Loaded once before the watcher is attached; later loads come through the watcher.
        LoadMembers();

        EdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                LoadMembers();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        MemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (Option.equals("TREE")) {
                    // The tapped row's _id becomes the new level, and its name is read from the
                    // row's own view.
                    treePath.add(String.valueOf(id));
                    treeNames.add(((TextView) v.findViewById(R.id.MastName)).getText().toString());
                    EdSearch.setText("");   // its watcher reloads the list
                } else {
                    OpenMember(String.valueOf(id));
                }
            }
        });
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is visible only when treePath is not empty, so the last element
                // exists.
                OpenMember(treePath.get(treePath.size() - 1));
            }
        });
        findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MemberMaster.class);
                i.putExtra("Action", "New");
                // In the tree, a new member gets the shown member as MasterID; at the root or in
                // flat mode, it gets "0", which the root filter counts as having no parent.
                i.putExtra("MasterID", treePath.isEmpty() ? "0" : treePath.get(treePath.size() - 1));
                startActivityForResult(i, RESULT_MEMBER);
            }
        });
    }

    private void OpenMember(String memberID) {
        Intent i = new Intent(getApplicationContext(), MemberMaster.class);
        i.putExtra("Action", "View");
        i.putExtra("RecID", memberID);
        startActivityForResult(i, RESULT_MEMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_MEMBER) LoadMembers();
    }

    @Override
    public void onBackPressed() {
        // At the tree root, or in flat mode, Back closes the activity as usual.
        if (treePath.isEmpty()) {
            super.onBackPressed();
            return;
        }
        treePath.remove(treePath.size() - 1);
        treeNames.remove(treeNames.size() - 1);
        EdSearch.setText("");   // its watcher reloads the list
    }

    private void LoadMembers() {
        String strFilter = EdSearch.getText().toString();
        String likeArg = "%" + strFilter + "%";
        ArrayList<String> qargs = new ArrayList<>();
        // The left join keeps members with no parent, giving an empty PARENT_NAME; "where 1=1"
        // lets each later condition start with "and".
        String qry = "select m._id, m.MEM_NAME, ifnull(m.HOUSENAME,'') || ' ' || ifnull(m.AREANAME,'') as PLACE, " +
                "ifnull(p.MEM_NAME,'') as PARENT_NAME, m.LIFE_STATUS, m.IMAGE1 " +
                "from Members m left join Members p on p._id = m.MASTER_ID where 1=1 ";
        if (Option.equals("TREE")) {
            if (treePath.isEmpty()) {
                // A null, 0 or empty MASTER_ID all count as having no parent.
                qry += "and (m.MASTER_ID is null or m.MASTER_ID = 0 or m.MASTER_ID = '') ";
            } else {
                qry += "and m.MASTER_ID = ? ";
                // Arguments are added in the order of the ? placeholders: the tree id first, then
                // the four search patterns. For example, member 1 with the filter "jo" gives ["1",
                // "%jo%" four times].
                qargs.add(treePath.get(treePath.size() - 1));
            }
        }
        if (!strFilter.isEmpty()) {
            qry += "and (m.MEM_NAME like ? or m.HOUSENAME like ? or m.AREANAME like ? or m.MOBILE like ?) ";
            for (int i = 0; i < 4; i++) qargs.add(likeArg);
        }
        Cursor c = mydb.getReadableDatabase().rawQuery(qry + (Option.equals("TREE") ? "order by m.DOB" : "order by m.MEM_NAME"), qargs.toArray(new String[0]));
        MemAdapter.changeCursor(c);

        // The header and Open button show only when inside a member, not at the root.
        boolean inTree = Option.equals("TREE") && !treePath.isEmpty();
        tvTreeParent.setText(inTree ? "Children of " + treeNames.get(treeNames.size() - 1) : "");
        tvTreeParent.setVisibility(inTree ? View.VISIBLE : View.GONE);
        btnOpen.setVisibility(inTree ? View.VISIBLE : View.GONE);
    }
}
