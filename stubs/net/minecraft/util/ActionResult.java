// Stand-in for the game's net.minecraft.util.ActionResult (1.12.2): an item use's outcome and the stack held after it.
package net.minecraft.util;

public class ActionResult<T> {
    private final EnumActionResult type;
    private final T result;

    public ActionResult(EnumActionResult type, T result) {
        this.type = type;
        this.result = result;
    }
}
