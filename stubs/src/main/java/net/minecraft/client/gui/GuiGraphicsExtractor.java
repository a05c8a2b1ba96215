// Stand-in for Minecraft's GuiGraphicsExtractor (not served here): only what Draconic Next calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects what a GUI wants drawn. Only the pose stack, scissor stack and queued GUI elements are kept; blits,
 * fills, text and items draw nothing.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // The rectangle is pushed exactly as given. Minecraft's GUI graphics first maps it through
        // the current pose and intersects it with the enclosing scissor. Here a nested scissor can
        // therefore reach beyond its parent, and a translated pose does not move it.
        scissors.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
    }

    public void disableScissor() {
        // An empty stack makes ArrayDeque throw NoSuchElementException here, whereas Minecraft's
        // scissor stack throws IllegalStateException on underflow.
        scissors.pop();
    }

    public ScreenRectangle scissor() {
        return scissors.peek();
    }

    public void fill(int x0, int y0, int x1, int y1, int colour) {
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int colour) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int colour) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int colour) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int colour) {
    }

    public void text(Font font, String text, int x, int y, int colour) {
    }

    public void text(Font font, String text, int x, int y, int colour, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int colour) {
    }

    public void text(Font font, Component text, int x, int y, int colour, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int colour) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
    }

    public void centeredText(Font font, Component text, int x, int y, int colour) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }
}
