/*
 * Declares an empty package-private class with no members.
 */
package com.pritelio.placechat.release;

class RenderScriptWrapper {
}
