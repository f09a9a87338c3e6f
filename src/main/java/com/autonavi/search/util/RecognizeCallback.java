package com.autonavi.search.util;

public interface RecognizeCallback {

    public void startSearch(String text);

}
