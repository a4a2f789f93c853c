package com.jalvedex.chat;

/**
 * Cards of people: the address book entries and the friends of the session.
 */
public class UserCardList extends CardList<UserCard> {
}
