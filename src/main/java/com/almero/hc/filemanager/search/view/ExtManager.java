/*
 * Reads file-extension lists out of string-array resources, with one accessor per category:
 * images, movies, music, documents and a second document array. Every call goes to the Resources
 * object given at construction.
 */
package com.almero.hc.filemanager.search.view;

import android.content.res.Resources;

import com.almero.hc.filemanager.R;

public class ExtManager
{
    private final Resources resources;

    public ExtManager(Resources resources)
    {
        this.resources = resources;
    }

    public String[] loadExtImages()
    {
        return resources.getStringArray(R.array.extImages);
    }

    public String[] loadExtMovies()
    {
        return resources.getStringArray(R.array.extMovies);
    }

    public String[] loadExtMusic()
    {
        return resources.getStringArray(R.array.extMusic);
    }

    public String[] loadExtDocs()
    {
        return resources.getStringArray(R.array.extDocs);
    }

    public String[] loadExtPickerDocs()
    {
        return resources.getStringArray(R.array.extDocs_Picker);
    }
}
