/*
 * Stand-in for a result of iFlytek's speech recognizer SDK (not served by any registry here): a
 * confidence and the slots of the grammar that matched, each with its item texts and ids.
 */
package com.iflytek.asr;

import java.util.List;

public class RecognitionResult
{
    public static class Slot
    {
        public int mItemCount;
        public String[] mItemTexts;
        public int[] mItemIds;

        public Slot(String[] itemTexts, int[] itemIds)
        {
            mItemCount = itemTexts.length;
            mItemTexts = itemTexts;
            mItemIds = itemIds;
        }
    }

    public int mConfidence;
    public List<Slot> mSlotList;

    public RecognitionResult(int confidence, List<Slot> slots)
    {
        mConfidence = confidence;
        mSlotList = slots;
    }
}
