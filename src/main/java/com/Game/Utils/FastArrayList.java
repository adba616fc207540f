/*
 * A growable Object-array list that compares items by reference (==) when finding and removing
 * them. get reads the backing array directly, so an index past size() but within capacity returns
 * a stale or null slot instead of failing. addAll relies on the package-visible fields to copy
 * another list's backing array in one step.
 */
package com.Game.Utils;

public final class FastArrayList<Type> {
    public FastArrayList(int initial_size) {
        mMax = initial_size;
        mArray = new Object[initial_size];
    }
    public FastArrayList() {
        int initial_size = 64;
        mMax = initial_size;
        mArray = new Object[initial_size];
    }
    public int size() {
        return mSize;
    }
    @SuppressWarnings("unchecked")
    public Type get(int index) {
        return (Type)mArray[index];
    }
    public void ensureCapacity(int size) {
        if (size > mMax) {
            // Grows to twice the requested size, not twice the current capacity:
            // ensureCapacity(100) on a 64-slot list yields 200 slots.
            int iNewSize = size * 2;
            Object[] newArray = new Object[iNewSize];
            if (mSize > 0) System.arraycopy(mArray, 0, newArray, 0, mSize);
            mArray = newArray;
            mMax = iNewSize;
        }
    }
    /**
     * Leaves the old references in the array; reset below nulls them so they can be collected.
     */
    public void clear() {
        mSize = 0;
    }
    public void reset() {
        for (int i = 0; i < mSize; i++) {
            mArray[i] = null;
        }
        mSize = 0;
    }
    public void addAll(FastArrayList<Type> iList) {
        ensureCapacity(iList.size() + mSize);
        System.arraycopy(iList.mArray, 0, mArray, mSize, iList.mSize);
        mSize += iList.mSize;
    }
    public void push(Type item) {
        if (mSize == mMax) {
            // A list built with capacity 0 cannot grow by doubling, so it starts from
            // ensureCapacity(8), which allocates 16 slots.
            if (mMax == 0) ensureCapacity(8);
            else ensureCapacity(mMax * 2);
        }
        mArray[(mSize)] = item;
        mSize++;
    }
    public void add(Type item) {
        if (mSize == mMax) {
            if (mMax == 0) ensureCapacity(8);
            else ensureCapacity(mMax * 2);
        }
        mArray[(mSize)] = item;
        mSize++;
    }
    public void set(int i, Type item) {
        mArray[i] = item;
    }
    public boolean remove_unordered_fast(Type item) {
        for (int j = 0; j < mSize; ++j) {
            if (mArray[j] == item) {
                // Fills the hole with the last element, so order changes; only the first match is
                // removed.
                mArray[j] = mArray[mSize - 1];
                mArray[mSize - 1] = null;
                mSize--;
                return true;
            }
        }
        return false;
    }
    public boolean remove(Type item) {
        int iIndexStart = mSize;
        int iValid = 0;
        int i = 0;
        // Finds the first match; the loop after it shifts the remaining items down, removing every
        // occurrence while keeping order.
        for (; i < iIndexStart && mArray[i] != item; i++);
        if (i != iIndexStart) {
            iValid = i;
            i++;
            while (i < iIndexStart) {
                if (mArray[i] != item) {
                    mArray[iValid] = mArray[i];
                    iValid++;
                }
                i++;
            }
            // Clears the vacated tail so removed references are dropped.
            for (i = iValid; i < iIndexStart; i++) {
                mArray[i] = null;
            }
            mSize = iValid;
            return true;
        }
        return false;
    }
    @SuppressWarnings("unchecked")
    public Type pop() {
        // Precondition: the list is not empty; pop_safe returns null in that case instead.
        Type t = (Type)mArray[(mSize-1)];
        mArray[(mSize-1)] = null;
        mSize--;
        return t;
    }
    @SuppressWarnings("unchecked")
    public Type pop_safe() {
        Object t = null;
        if (mSize != 0) {
            t = mArray[(mSize-1)];
            mArray[(mSize-1)] = null;
            mSize--;
        }
        return (Type)t;
    }
    public int find(Type item) {
        for (int i = 0, n = size(); i < n; ++i) {
            if (mArray[i] == item) {
                return i;
            }
        }
        return -1;
    }
    int mMax;
    int mSize = 0;
    Object[] mArray;
}
