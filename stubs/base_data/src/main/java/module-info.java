/**
 * Stand-in for the maker's base library ln.base_data, holding only what healthcheck calls.
 */
module ln.base_data {
    exports ln.base_data;
    exports ln.base_data.i18n;
    exports ln.base_data.text;
}
