package com.pelrorio.voice.core.util;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of intents: add appends at the end and extract removes by index, so repeated extract(0)
 * returns them in the order they were added.
 */
public class ParameterActionIntents implements Parcelable {

    List<Intent> listParameters;

    public ParameterActionIntents() {

        listParameters = new ArrayList<>();

    }

    // The stored intents are not restored from the parcel; an empty list is created instead.
    public ParameterActionIntents(Parcel in) {
        listParameters = new ArrayList<>();
    }

    public void add(Intent value) {

        Parcel p = Parcel.obtain();
        value.writeToParcel(p,0);
        p.recycle();
        listParameters.add(value);
    }

    public int size() {

        return listParameters.size();
    }

    /**
     * Removes and returns the intent at index; index must be between 0 and size() minus one,
     * otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public Intent extract(int index) {

        return listParameters.remove(index);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public final static Parcelable.Creator<ParameterActionIntents> CREATOR = new Creator<ParameterActionIntents>() {

        @Override
        public ParameterActionIntents createFromParcel(Parcel source) {
            return new ParameterActionIntents(source);
        }

        @Override
        public ParameterActionIntents[] newArray(int size) {
            return new ParameterActionIntents[size];
        }
    };
}
