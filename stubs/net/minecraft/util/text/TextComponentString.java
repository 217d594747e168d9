// Stand-in for the game's net.minecraft.util.text.TextComponentString (1.12.2): a plain-text message.
package net.minecraft.util.text;

public class TextComponentString implements ITextComponent {
    private final String text;

    public TextComponentString(String text) { this.text = text; }

    @Override public String func_150260_c() { return text; }
    @Override public String toString() { return text; }
}
