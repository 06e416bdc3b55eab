/**
 * Stand-in for the maker's base library ln.base_util, holding only what healthcheck calls.
 */
module ln.base_util {
    exports ln.base_util.exception;
}
