// Stand-in for CC:Tweaked: an error a Lua caller sees.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
