package com.lorraren.pojo;

/**
 * Holds the type of the add-card screen's cardInfoItems list, which nothing fills or reads.
 */
public class CardInfoResponse {

    public class Item {
    }
}
