// Stand-in for the game's net.minecraft.util.text.ITextComponent (1.12.2): a chat message.
package net.minecraft.util.text;

public interface ITextComponent {
    String func_150260_c();
}
