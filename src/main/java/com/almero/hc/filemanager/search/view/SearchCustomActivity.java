/*
 * Screen for building a custom file search. The user enters name text and file-type text, picks
 * where to search from a spinner and sets a recursive flag, and OK returns these as result extras
 * with RESULT_OK. Starting extras prefill the fields and steer the first selection: the current
 * directory, the current search text, the type text and an APK-collection flag. The spinner list
 * is built from the storage state held by the application's file manager, both at setup and on
 * every spinner touch. A storage broadcast receiver falls back to the first entry when the
 * selected microSD or OTG storage is unmounted. An instance recreated with saved state finishes at
 * once instead of rebuilding.
 */
package com.almero.hc.filemanager.search.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.RecycleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchCustomActivity extends Activity
{

    /**
     * Ids given to the two edit fields with setId, replacing their layout ids.
     */
    public static final int NAME_EDIT_TEXT_ID = 0;
    public static final int TYPE_EDIT_TEXT_ID = 1;

    /**
     * Scope values carried by SpinnerItem and returned in the result's spinner extra. They are
     * values, not spinner positions, because the microSD and OTG entries appear only when that
     * storage exists.
     */
    public static final int SEARCH_IN_ALL_DIR = 0;
    public static final int SEARCH_IN_INTERNAL = 1;
    public static final int SEARCH_IN_MICRO_SD = 2;
    public static final int SEARCH_IN_OTG_STORAGE = 3;
    public static final int SEARCH_IN_CUR_ONLY = 4;

    private EditText nameContainEdit;
    private EditText fileTypeEdit;
    private Spinner searchDirSpinner;
    private CheckBox isRecursiveCheckBox;
    private String currentDir;
    private Button okButtonView;
    private List<SpinnerItem> spinnerItemList;

    private BroadcastReceiver mBRStorage;

    /**
     * Compared with the unmounted URI's safe string form to tell which storage went away.
     */
    private static final String SD_URI = "file:///storage/sdcard1";
    private static final String OTG_URI = "file:///storage/otg_storage";

    /**
     * Returns null, meaning the text is kept as typed, when the input is wholly ASCII letters,
     * digits, underscore or Hangul jamo and syllables. A lone space or comma becomes one comma
     * separator unless the field is empty or already ends in a comma: a space after 'doc' gives
     * 'doc,', and a second space adds nothing. Anything else is dropped, with a toast if the
     * dropped text was non-empty.
     */
    private InputFilter filterAlphaNum = new InputFilter() {
        private final Pattern textPattern =
            Pattern.compile("^[\\w\u3131-\u3163\uac00-\ud7a3]+$");
        public CharSequence filter(CharSequence source, int start, int end,
                android.text.Spanned dest, int dstart, int dend) {
            String returnStr = null;
            if (textPattern.matcher(source).matches()) {
                returnStr = null;
            } else {
                //A space or comma becomes a single comma separator
                if(source.equals(" ") ||
                   source.equals(","))
                {
                    if (dest.length()==0) {
                        returnStr = "";
                    } else if (dest.length() > 0) {
                        if (dest.subSequence(dest.length()-1, dest.length()).toString().equals(",")) {
                            returnStr = "";
                        } else {
                            returnStr = ",";
                        }
                    }
                } else {
                    if (source.length() != 0) {
                        Toast.makeText(SearchCustomActivity.this,
                            R.string.cannot_use_symbols, Toast.LENGTH_SHORT).show();
                    }
                    returnStr ="";
                }
            }
            return returnStr;
        }

    };

    /**
     * Re-evaluates the OK button after every edit of either field.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            enableCheckForOKButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

    };

    private Global global;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customize);
        setContentView(R.layout.search_custom_view);
        global = (Global) getApplicationContext();
        // Non-null state means a restore, so the activity finishes instead of rebuilding. In that
        // case the receiver is never registered, and the null check in unregisterStgReceiver
        // allows for this.
        if (null == savedInstanceState) {
            currentDir = getIntent().getStringExtra("currentDir");
            // Both edit fields must exist before setupOKButton, which calls enableCheckForOKButton
            // and so reads both of them.
            setupNameContentEdit();
            setupFiletypeEdit();
            setupSpinner();
            setupOKButton();
            setupCheckBox();
            registerStgReceiver();
        }else{
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        if (nameContainEdit != null) {
            nameContainEdit = null;
        }
        if (fileTypeEdit != null) {
            fileTypeEdit = null;
        }
        if (searchDirSpinner != null) {
            searchDirSpinner = null;
        }
        if (isRecursiveCheckBox != null) {
            isRecursiveCheckBox = null;
        }
        if (okButtonView != null) {
            okButtonView = null;
        }

        if(global != null) {
            global = null;
        }
        // Unregistering here stops any later unmount broadcast from reaching the spinner while the
        // view tree is being recycled.
        unregisterStgReceiver();
        Window window = getWindow();
        if(window != null) {
            // Hands the whole view hierarchy to RecycleUtils before super.onDestroy runs.
            RecycleUtils.recursiveRecycle(window.getDecorView());
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private String lastFolderNameFrom(String currentDir) {
        // Example: '/storage/sdcard0/Download' gives 'Download'. A trailing slash gives an empty
        // name, and so does a path with no slash.
        int index = currentDir.lastIndexOf("/");
        String currentDirName = "";
        if (index != -1) {
            currentDirName = currentDir.substring(index + 1, currentDir.length());
        }
        return currentDirName;
    }

    /**
     * Refills the same list object the adapter holds. Order: All, Internal, optional microSD,
     * optional OTG, then the current folder, which is added only when a folder was passed and it
     * is outside the home directories.
     * Position 0 is always All directories.
     */
    private void setSpinnerItems() {
        if(spinnerItemList == null) {
            spinnerItemList = new ArrayList<SpinnerItem>();
        } else {
            spinnerItemList.clear();
        }

        // In any home directory, or when no folder was passed, the list stops before the
        // current-folder entry. For example, at the internal home with microSD present and no OTG,
        // the list is [All, Internal, microSD].
        if (currentDir == null || global.getFileManager().isInternalHomeDir()
                || global.getFileManager().isExternalHomeDir()
                || global.getFileManager().isOTGHomeDir()) {
            spinnerItemList.add(new SpinnerItem(SEARCH_IN_ALL_DIR,
                                getString(R.string.all_directories)));
            spinnerItemList.add(new SpinnerItem(SEARCH_IN_INTERNAL,
                    getString(R.string.internal_memory)));
            if (global.getFileManager().isExistExternalHome()) {
                spinnerItemList.add(new SpinnerItem(SEARCH_IN_MICRO_SD,
                        getString(R.string.microsd)));
            }
            if (global.getFileManager().isExistOTGHome()){
                spinnerItemList.add(new SpinnerItem(SEARCH_IN_OTG_STORAGE,
                        getString(R.string.otg_storage)));
            }
        } else {
            spinnerItemList.add(new SpinnerItem(SEARCH_IN_ALL_DIR,
                    getString(R.string.all_directories)));
            spinnerItemList.add(new SpinnerItem(SEARCH_IN_INTERNAL,
                    getString(R.string.internal_memory)));
            if (global.getFileManager().isExistExternalHome()) {
                spinnerItemList.add(new SpinnerItem(SEARCH_IN_MICRO_SD,
                        getString(R.string.microsd)));
            }
            if (global.getFileManager().isExistOTGHome()){
                spinnerItemList.add(new SpinnerItem(SEARCH_IN_OTG_STORAGE,
                        getString(R.string.otg_storage)));
            }
            // Always last, so its position shifts with how many storage entries come before it: 2,
            // 3 or 4.
            spinnerItemList.add(new SpinnerItem(SEARCH_IN_CUR_ONLY,
                    lastFolderNameFrom(currentDir)));
        }
    }

    private void setupSpinner() {
        searchDirSpinner = (Spinner)findViewById(R.id.searchInSpinner);
        // setSpinnerItems clears this new list and refills it, and the adapter below then holds
        // this same instance.
        spinnerItemList = new ArrayList<SpinnerItem>();
        setSpinnerItems();
        ArrayAdapter<SpinnerItem> arrayAdapter = new ArrayAdapter<SpinnerItem>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerItemList);
        searchDirSpinner.setAdapter(arrayAdapter);
        searchDirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Every selection re-checks the box. All also disables it, so an all-directories
                // search is always recursive, while other entries let the user uncheck it.
                if(spinnerItemList.get(position).isAllDirectory()) {
                    isRecursiveCheckBox.setChecked(true);
                    isRecursiveCheckBox.setEnabled(false);
                } else {
                    isRecursiveCheckBox.setChecked(true);
                    isRecursiveCheckBox.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        searchDirSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final InputMethodManager   inputManager;
                inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard on every touch event, not only on down.
                inputManager.hideSoftInputFromWindow(searchDirSpinner.getWindowToken(), 0);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    SpinnerItem selItem = (SpinnerItem)searchDirSpinner.getSelectedItem();
                    // Rebuilt on touch so that storage mounted or removed since setup shows up
                    // before the dropdown opens.
                    setSpinnerItems();
                    ((ArrayAdapter<?>)searchDirSpinner.getAdapter()).notifyDataSetChanged();
                    // Reselects by scope value, not position, because positions shift. A
                    // current-folder entry at position 3 moves to 2 once microSD is gone, and the
                    // loop selects 2. If the old value is no longer listed, the spinner keeps its
                    // own selection.
                    for (int i = 0; selItem != null && i < spinnerItemList.size(); i++) {
                        if (spinnerItemList.get(i).getSpinnerValue() == selItem.getSpinnerValue()) {
                            searchDirSpinner.setSelection(i);
                            break;
                        }
                    }
                }
                // Returning false lets the Spinner still handle the touch and open its dropdown.
                return false;
            }

        });

        // Preselects the entry that matches where the browser is: the internal, microSD or OTG
        // home, or else the current-folder entry. If nothing matches, for example the OTG home
        // with the OTG feature off, the spinner keeps its default selection.
        if (global.getFileManager().isInternalHomeDir()) {
            for (int i = 0; i < spinnerItemList.size(); i++) {
                if (spinnerItemList.get(i).isInternalHome()) {
                    searchDirSpinner.setSelection(i);
                    break;
                }
            }
        } else if (global.getFileManager().isExternalHomeDir()) {
            for (int i = 0; i < spinnerItemList.size(); i++) {
                if (spinnerItemList.get(i).isExternalHome()) {
                    searchDirSpinner.setSelection(i);
                    break;
                }
            }
        } else if (global.getFileManager().isOTGHomeDir()){
            for (int i = 0; i < spinnerItemList.size(); i++) {
                if (spinnerItemList.get(i).isOTGStorageHome()) {
                    searchDirSpinner.setSelection(i);
                    break;
                }
            }
        } else{
            for (int i = 0; i < spinnerItemList.size(); i++) {
                if (spinnerItemList.get(i).isCurrentOnly()) {
                    searchDirSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Runs after the home-based choice, so a search started for an APK collection always opens
        // on All directories.
        boolean isCollectionAPK = getIntent().getBooleanExtra("isCollectionAPK", false);
        if (isCollectionAPK) {
            for (int i = 0; i < spinnerItemList.size(); i++) {
                if (spinnerItemList.get(i).isAllDirectory()) {
                    searchDirSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void setupOKButton() {
        okButtonView = (Button) findViewById(R.id.searchOKBtn);
        enableCheckForOKButton();

        okButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Filemanager",
                        String.valueOf(spinnerItemList.get(
                                searchDirSpinner.getSelectedItemPosition())
                                .getSpinnerValue()));
                Intent intent = new Intent();
                intent.putExtra("nameContainEdit", nameContainEdit.getText().toString());
                intent.putExtra("fileTypeEdit", fileTypeEdit.getText().toString());
                // Sends the scope value (a SEARCH_IN_* constant) looked up from the selected
                // position, not the position itself.
                intent.putExtra("spinner",
                        spinnerItemList.get(searchDirSpinner.getSelectedItemPosition())
                        .getSpinnerValue());
                intent.putExtra("isRecursive", isRecursiveCheckBox.isChecked());
                setResult(RESULT_OK, intent);
                finish();
            }

        });
    }

    private void setupNameContentEdit() {
        nameContainEdit = (EditText)findViewById(R.id.nameContentEdit);
        // The watcher is added after setText, so prefilling does not call enableCheckForOKButton
        // before the OK button exists.
        nameContainEdit.setText(getIntent().getStringExtra("currentSearchText"));
        nameContainEdit.addTextChangedListener(textWatcher);

        // The file manager's two name filters plus a 250-character cap. setFilters replaces any
        // filters set in the layout.
        InputFilter[] fileNameFilters =  {
            global.getFileManager().fileNameFilter,
            global.getFileManager().fileNameFilterLineBreak,
            new InputFilter.LengthFilter(250)
        };

        nameContainEdit.setFilters(fileNameFilters);
        nameContainEdit.setId(NAME_EDIT_TEXT_ID);
        //set cursor to end of EditText
        moveToEndCursor(nameContainEdit);
    }

    private void setupFiletypeEdit() {
        fileTypeEdit = (EditText)findViewById(R.id.fileTypeEdit);
        fileTypeEdit.setText(getIntent().getStringExtra("fileTypeEdit"));

        InputFilter[] fileNameFilters =  {
            global.getFileManager().fileNameFilter,
            global.getFileManager().fileNameFilterLineBreak,
            new InputFilter.LengthFilter(250)
        };

        fileTypeEdit.setFilters(fileNameFilters);
        // Added after setText for the same reason as on the name field: prefilling must not reach
        // the OK button before it exists.
        fileTypeEdit.addTextChangedListener(textWatcher);
        fileTypeEdit.setId(TYPE_EDIT_TEXT_ID);

        //set cursor to end of EditText
        moveToEndCursor(fileTypeEdit);
    }

    private void enableCheckForOKButton() {
        // OK is enabled when at least one field has text, so an empty name with type 'pdf' still
        // enables it.
        if (fileTypeEdit.getText().toString().length() == 0 &&
                nameContainEdit.getText().toString().length() == 0) {
            okButtonView.setEnabled(false);
        } else {
            okButtonView.setEnabled(true);
        }
    }

    private void setupCheckBox() {
        isRecursiveCheckBox = (CheckBox) findViewById(R.id.recursiveCheckBox);

        boolean isCollectionAPK = getIntent().getBooleanExtra("isCollectionAPK", false);
        if (isCollectionAPK) {
            // APK-collection searches start non-recursive. Otherwise the checked state from the
            // layout stands.
            isRecursiveCheckBox.setChecked(false);
        }

        isRecursiveCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final InputMethodManager   inputManager;
                inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(isRecursiveCheckBox.getWindowToken(), 0);
                // Returning false lets the touch still toggle the box after the keyboard is
                // hidden.
                return false;
            }
        });
    }

    private void moveToEndCursor(EditText editText) {
        CharSequence text = editText.getText();
        if (text != null) {
            // Empty text needs no move, because the cursor is already at 0.
            if (text.length() != 0) {
                editText.setSelection(text.length());
            }
        }
    }

    private void registerStgReceiver() {
        mBRStorage = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String sAction = intent.getAction();

                if (sAction != null) {
                    // Only unmount is acted on. Removed and eject broadcasts are received but
                    // ignored.
                    if (sAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        final Uri uri = intent.getData();
                        if (uri == null)
                            return;

                        if (SD_URI.equals(uri.toSafeString())) {
                            SpinnerItem selItem = (SpinnerItem)searchDirSpinner.getSelectedItem();
                            if (selItem.getSpinnerValue() == SEARCH_IN_MICRO_SD) {
                                // Falls back to position 0 only when the storage that went away is
                                // the selected one. The list itself is not rebuilt here, only on
                                // the next spinner touch.
                                searchDirSpinner.setSelection(0);
                            }
                        } else if (OTG_URI.equals(uri.toSafeString())){
                            SpinnerItem selItem = (SpinnerItem)searchDirSpinner.getSelectedItem();
                            if (selItem.getSpinnerValue() == SEARCH_IN_OTG_STORAGE) {
                                searchDirSpinner.setSelection(0);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter stgFilter = new IntentFilter();

        stgFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        stgFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        stgFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, and an IntentFilter with no data scheme does not
        // match intents that have data, so the file scheme is required.
        stgFilter.addDataScheme("file");
        registerReceiver(mBRStorage, stgFilter);
    }

    private void unregisterStgReceiver() {
        if (mBRStorage != null) {
            unregisterReceiver(mBRStorage);
            // Clearing the field makes a second call do nothing.
            mBRStorage = null;
        }
    }
}
