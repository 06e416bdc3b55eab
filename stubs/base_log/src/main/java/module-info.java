/**
 * Stand-in for the maker's base library ln.base_log, holding only what healthcheck calls.
 */
module ln.base_log {
    requires transitive ln.base_data;

    exports ln.base_log;
}
