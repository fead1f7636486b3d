package co.callavan.xrewind.api;

/**
 * Something that can happen and be logged.
 * Each Entry carries one of these, and a Query can filter on a set of them.
 */
public enum Action {

    BREAK,

    PLACE,

    CLICK,

    ADD,

    REMOVE,

    KILL,

    SIGN,

    CHAT,

    COMMAND,

    JOIN,

    QUIT

}
