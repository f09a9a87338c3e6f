/*
 * Loads the tag list once into a lazily created singleton and answers prefix lookups from it. Both
 * ensureLoaded and getMatches lock the instance, so a lookup waits for any load in progress. Until
 * a load succeeds, getMatches returns an empty list.
 */
package com.autonavi.localsearch.model;

import android.content.res.Resources;

import com.autonavi.localsearch.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 标签字典：res/raw/tags 中每行一个标签，用于输入标签时的联想
 */
public class SimpleDic {

    public static class Word {
        public String word;

        public Word(String word) {
            this.word = word;
        }
    }

    private static SimpleDic mInstance;
    private List<Word> mWords = new ArrayList<Word>();
    private boolean mLoaded = false;

    private SimpleDic() {
    }

    public static synchronized SimpleDic getInstance() {
        if (mInstance == null) {
            mInstance = new SimpleDic();
        }
        return mInstance;
    }

    /**
     * 只在第一次调用时读取字典
     */
    public synchronized void ensureLoaded(Resources res) {
        if (mLoaded) {
            return;
        }
        BufferedReader reader = null;
        // The list is cleared first so that a retry after a failed read drops the lines from the
        // partial attempt.
        mWords.clear();
        try {
            reader = new BufferedReader(new InputStreamReader(
                    res.openRawResource(R.raw.tags), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    mWords.add(new Word(line));
                }
            }
            // This is set only after the whole file has been read. After an exception mLoaded
            // stays false, and the next call reads the file again.
            mLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 以 prefix 开头的词，新建的列表，调用者可排序
     */
    public synchronized List<Word> getMatches(String prefix) {
        List<Word> result = new ArrayList<Word>();
        for (Word w : mWords) {
            // The match is case-sensitive and an empty prefix matches every word; the result holds
            // the dictionary's own Word objects.
            if (w.word.startsWith(prefix)) {
                result.add(w);
            }
        }
        return result;
    }
}
