package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.view.Action;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of cards shown as one section of the friends screen. A card is held at most
 * once; adding or inserting a card that is already in the list leaves the list as it is.
 */
public class CardList<T extends Card> extends AbstractDataStateProvider {
    protected final List<T> cards = new ArrayList<T>();

    public synchronized int size() {
        return cards.size();
    }

    public synchronized T get(int index) {
        return cards.get(index);
    }

    public synchronized int indexOf(Card card) {
        return cards.indexOf(card);
    }

    public synchronized boolean contains(Card card) {
        return cards.contains(card);
    }

    public synchronized void add(T card) {
        if (!cards.contains(card)) {
            cards.add(card);
        }
    }

    public synchronized void insert(T card) {
        if (!cards.contains(card)) {
            cards.add(0, card);
        }
    }

    public synchronized void remove(Card card) {
        cards.remove(card);
    }

    public synchronized void clear() {
        cards.clear();
    }

    /**
     * Inserts before the first card that sorts after this one (Card.compareTo), so a sorted list
     * stays sorted.
     */
    public synchronized void insertSort(T card) {
        if (cards.contains(card)) {
            return;
        }
        int i = 0;
        while (i < cards.size() && cards.get(i).compareTo(card) <= 0) {
            i++;
        }
        cards.add(i, card);
    }

    public synchronized void sort() {
        Collections.sort(cards);
    }

    public synchronized List<T> toList() {
        return new ArrayList<T>(cards);
    }

    public synchronized void setCardStates(int state) {
        for (T card : cards) {
            card.setState(state);
        }
    }

    // section header of the friends screen

    @CheckForNull
    public Drawable getIcon() {
        return null;
    }

    @CheckForNull
    public CharSequence getLabel() {
        return null;
    }

    @CheckForNull
    public List<Action> getActions() {
        return null;
    }

    public boolean sectionHeaderVisible() {
        return true;
    }
}
