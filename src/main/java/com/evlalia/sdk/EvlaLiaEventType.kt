package com.evlalia.sdk

/**
 * Standard event types.
 *
 * The [wireValue] is the string form of each type.
 */
enum class EvlaLiaEventType(val wireValue: String) {
    // Lifecycle
    SESSION_START("session_start"),

    // Authentication
    LOGIN("login"),
    /**
     * SIGN_UP and REGISTER are separate constants with different wire values. Neither is an alias
     * of the other.
     */
    SIGN_UP("sign_up"),
    REGISTER("register"),

    // Monetization
    PURCHASE("purchase"),
    SUBSCRIBE("subscribe"),
    START_TRIAL("start_trial"),
    ADD_PAYMENT_INFO("add_payment_info"),

    // E-commerce
    ADD_TO_CART("add_to_cart"),
    ADD_TO_WISHLIST("add_to_wishlist"),
    INITIATE_CHECKOUT("initiate_checkout"),

    // Engagement
    VIEW_CONTENT("view_content"),
    VIEW_ITEM("view_item"),
    SEARCH("search"),
    SHARE("share"),

    // Progression
    TUTORIAL_COMPLETE("tutorial_complete"),
    ACHIEVE_LEVEL("achieve_level"),
    /**
     * LEVEL_START, LEVEL_COMPLETE and ACHIEVE_LEVEL each keep a distinct wire value.
     */
    LEVEL_START("level_start"),
    LEVEL_COMPLETE("level_complete"),

    // Custom events
    CUSTOM("custom")
}
