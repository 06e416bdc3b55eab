/**
 * Stand-in for the maker's base library ln.base_lang, holding only what healthcheck calls.
 */
module ln.base_lang {
    exports ln.base_lang;
}
