/*
 * Plays and draws animations from an AnimPack. play selects an animation's frame range and
 * loadFrame decodes the current frame's part range and duration. render then walks those parts,
 * draws image parts through AssetPak's shared graphics and images, records box parts as collision
 * rectangles and typed points, and finally advances the frame clock. jumpToFrame moves straight to
 * a frame and records the size of its first part's sprite. pack must be set before any of these
 * calls.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
    public AnimPack pack = null;
    public boolean finished = false;
    public boolean paused = false;
    public boolean visible = true;
    /**
     * False mirrors every part horizontally and places collision boxes to the left of their
     * anchor.
     */
    public boolean facingRight = true;
    /**
     * Column of AssetPak.frameRects used to turn a sprite's image slot into an image index.
     */
    public int zOrder = 0;
    public int imageIndex;
    public int frameWidth;
    public int frameHeight;
    public int drawX;
    public int drawY;
    public int halfWidth;
    public int halfHeight;
    public int anchorFlags;
    public int lastFrame = 0;
    /**
     * Number of entries filled by the last render; entries past it hold stale data.
     */
    public short rectCount = 0;
    public short pointCount = 0;
    /**
     * Up to three collision rectangles per frame, stored as centre and half size.
     */
    public short[] rectX = new short[3];
    public short[] rectY = new short[3];
    public short[] rectHalfWidth = new short[3];
    public short[] rectHalfHeight = new short[3];
    /**
     * Up to three points per frame, stored like the rectangles plus a type in pointType.
     */
    public short[] pointX = new short[3];
    public short[] pointY = new short[3];
    public short[] pointHalfWidth = new short[3];
    public short[] pointHalfHeight = new short[3];
    public short[] pointType = new short[3];
    /**
     * A part whose sprite has this value in byte 5 is neither drawn nor collected; -1 disables a
     * slot, since a masked byte is never negative.
     */
    public int[] skipIds = new int[2];
    public int animIndex;
    /**
     * Frames advanced since play, counting each step rather than each full cycle.
     */
    public int loopCount;
    public int frameIndex;
    public int frameEnd;
    public int partStart;
    public int partEnd;
    public int spriteId;
    public int blockId;
    public int partIndex;
    /**
     * Render calls since the frame was loaded.
     */
    public int frameTicks;
    public int frameDuration;
    public int flipBits;
    public int flipState;
    public static Image spriteSheet = null;
    public static int colorIndex = 0;
    public static boolean flipEnabled = false;
    public static int mirrorMode = 0;
    public static int lastKey = 0;
    public static int frameCount = 0;
    public static int maxParts = 0;

    /**
     * Both skip filters start disabled.
     */
    public SpriteAnimator() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }

    /**
     * Draws every part of the current frame at anchor (ax, ay), subtracting the camera offsets
     * when render is true, then advances the frame clock once.
     */
    public void render(int ax, int ay, boolean render) {
        lastFrame = frameIndex;
        rectCount = 0;
        pointCount = 0;
        for (partIndex = partStart; partIndex < partEnd; partIndex++) {
            // Part record: bytes 0-1 hold a 13-bit sprite id with three flip bits above it; bytes
            // 2-3 and 4-5 hold signed 16-bit x and y offsets.
            spriteId = ((pack.partData[partIndex * 6] & 0xFF) | ((pack.partData[partIndex * 6 + 1] & 0xFF) << 8)) & 0x1FFF;
            drawX = 0;
            if (((pack.spriteData[spriteId * 6 + 5] & 0xFF) == skipIds[0]) || ((pack.spriteData[spriteId * 6 + 5] & 0xFF) == skipIds[1])) {
                continue;
            }
            // Frame flip bits apply to the whole frame and part flip bits to this part; bit 0 is
            // horizontal, bit 1 vertical.
            flipBits = (pack.frameData[frameIndex * 5 + 1] & 0xFF) >> 5;
            flipState = (pack.partData[partIndex * 6 + 1] & 0xFF) >> 5;
            // Frame bytes 3 and 4 are signed offsets added to the part's offset; frame x -2 and
            // part x 10 give drawX 8, or -8 once mirrored.
            drawX = pack.frameData[frameIndex * 5 + 3] + ((pack.partData[partIndex * 6 + 2] & 0xFF) | (pack.partData[partIndex * 6 + 3] << 8));
            drawY = pack.frameData[frameIndex * 5 + 4] + ((pack.partData[partIndex * 6 + 4] & 0xFF) | (pack.partData[partIndex * 6 + 5] << 8));
            // Facing left toggles the frame's horizontal flip, so a part the frame already mirrors
            // is drawn unmirrored.
            if (!facingRight) {
                if ((flipBits & 0x1) == 0) {
                    flipBits |= 0x1;
                } else {
                    flipBits &= 0xFFFFFFFE;
                }
            }
            // A frame flip negates the offset and toggles the part's matching flip bit, so frame
            // and part flips together decide the drawn orientation.
            if ((flipBits & 0x2) != 0) {
                drawY *= -1;
                if ((flipState & 0x2) != 0) {
                    flipState &= 0xFFFFFFFD;
                } else {
                    flipState |= 0x2;
                }
            }
            if ((flipBits & 0x1) != 0) {
                drawX *= -1;
                if ((flipState & 0x1) != 0) {
                    flipState &= 0xFFFFFFFE;
                } else {
                    flipState |= 0x1;
                }
            }
            drawX += ax;
            drawY += ay;
            // High bit set: the sprite is an image region, otherwise a collision box
            if ((pack.spriteData[spriteId * 6] & 0xFF & 0x80) != 0) {
                // The low seven bits pick the image slot, and frameRects turns slot and zOrder
                // into an index into AssetPak.images.
                anchorFlags = pack.spriteData[spriteId * 6] & 0xFF & 0x7F;
                imageIndex = AssetPak.frameRects[anchorFlags][zOrder];
                // 20 is TOP|LEFT and 24 is TOP|RIGHT in MIDP anchors, so a left-facing part is
                // placed with its right edge at drawX.
                if (facingRight) {
                    anchorFlags = 20;
                } else {
                    anchorFlags = 24;
                }
                if (render) {
                    drawX -= AssetPak.cameraY;
                    drawY -= AssetPak.lastY;
                }
                // buttonMap turns the three-bit flip state into a transform code; only 0 goes
                // straight to drawRegion.
                int trans = AssetPak.buttonMap[flipState];
                if (trans == 0) {
                    // Sprite bytes 1 to 4 give the source x, y, width and height within the image.
                    AssetPak.graphics.drawRegion(AssetPak.images[imageIndex], pack.spriteData[spriteId * 6 + 1] & 0xFF, pack.spriteData[spriteId * 6 + 2] & 0xFF, pack.spriteData[spriteId * 6 + 3] & 0xFF, pack.spriteData[spriteId * 6 + 4] & 0xFF, trans, drawX, drawY, anchorFlags);
                } else {
                    // Transform the region pixel by pixel and draw it as a new image
                    try {
                        // Any exception in this block is swallowed, so the part is just not drawn
                        // and the loop goes on.
                        int[] data = null;
                        Image img = AssetPak.images[imageIndex];
                        int w = pack.spriteData[spriteId * 6 + 3] & 0xFF;
                        int h = pack.spriteData[spriteId * 6 + 4] & 0xFF;
                        int len = w * h;
                        data = new int[len];
                        int[] output = new int[len];
                        img.getRGB(data, 0, w, pack.spriteData[spriteId * 6 + 1] & 0xFF, pack.spriteData[spriteId * 6 + 2] & 0xFF, w, h);
                        int m = h - 1;
                        int m2 = m * w;
                        int p = 0;
                        int q = 0;
                        switch (trans) {
                            // Row r moves to row h-1-r, flipping vertically; with w=2 and h=3, the
                            // pixel at index 1 lands at index 5.
                            case 1 :
                                for (int s = 0; s < len; s += w) {
                                    for (int t = 0; t < w; t += 1) {
                                        output[len - s - (w - t)] = data[s + t];
                                    }
                                }
                                data = output;
                                break;
                            case 2 :
                                // Each row is reversed, mirroring horizontally.
                                for (int s = 0; s < len; s += w) {
                                    for (int t = 0; t < w; t += 1) {
                                        output[s + w - 1 - t] = data[s + t];
                                    }
                                }
                                data = output;
                                break;
                            case 3 :
                                // The whole buffer is reversed, turning the region by 180 degrees.
                                for (int s = 0; s < len; s += w) {
                                    for (int t = 0; t < w; t += 1) {
                                        output[len - s - t - 1] = data[s + t];
                                    }
                                }
                                data = output;
                                break;
                            case 4 :
                                // Column s becomes output row s, transposing the region; this case
                                // and the ones after it swap w and h afterwards.
                                for (int s = 0; s < w; s += 1) {
                                    for (int t = s; t <= m2 + s; t += w) {
                                        output[p++] = data[t];
                                    }
                                }
                                data = output;
                                q = w;
                                w = h;
                                h = q;
                                break;
                            case 5 :
                                // Each column, read from the bottom row upward, becomes an output
                                // row, turning the region a quarter clockwise.
                                for (int s = m2; s < len; s += 1) {
                                    for (int t = s; t >= s - m2; t -= w) {
                                        output[p++] = data[t];
                                    }
                                }
                                data = output;
                                q = w;
                                w = h;
                                h = q;
                                break;
                            case 6 :
                                // Columns from the rightmost, read top to bottom, become the
                                // output rows, turning the region a quarter anticlockwise.
                                for (int s = w - 1; s >= 0; s -= 1) {
                                    for (int t = s; t <= len - w + s; t += w) {
                                        output[p++] = data[t];
                                    }
                                }
                                data = output;
                                q = w;
                                w = h;
                                h = q;
                                break;
                            case 7 :
                                // Columns from the rightmost, read bottom to top, become output
                                // rows, transposing about the other diagonal.
                                for (int s = len - 1; s >= len - w; s -= 1) {
                                    for (int t = s; t >= s - m2; t -= w) {
                                        output[p++] = data[t];
                                    }
                                }
                                data = output;
                                q = w;
                                w = h;
                                h = q;
                                break;
                        }
                        // The new image is drawn with a top-left anchor, so the anchor is applied
                        // here with the transformed size; anchor 24 and width 12 move drawX 12 to
                        // the left.
                        if ((anchorFlags & 0x8) != 0) {
                            drawX -= w;
                        }
                        if ((anchorFlags & 0x1) != 0) {
                            drawX -= w / 2;
                        }
                        if ((anchorFlags & 0x20) != 0) {
                            drawY -= h;
                        }
                        if ((anchorFlags & 0x2) != 0) {
                            drawY -= h / 2;
                        }
                        Image img2 = Image.createRGBImage(data, w, h, true);
                        AssetPak.graphics.drawImage(img2, drawX, drawY, 20);
                        data = null;
                        img2 = null;
                    } catch (Exception e) {
                    }
                }
            } else {
                // Without the high bit the low bits give a box kind: 2 is a rectangle, 3 a typed
                // point, and any other kind is ignored.
                imageIndex = pack.spriteData[spriteId * 6] & 0xFF & 0x7F;
                if (imageIndex == 2) {
                    // The centre lies half a size from drawX toward the facing side; a 20x10 box
                    // at drawX 100 facing left gets centre x 90, y drawY+5.
                    halfWidth = (pack.spriteData[spriteId * 6 + 3] & 0xFF) >> 1;
                    halfHeight = (pack.spriteData[spriteId * 6 + 4] & 0xFF) >> 1;
                    if (facingRight) {
                        rectX[rectCount] = ((short) (drawX + halfWidth));
                    } else {
                        rectX[rectCount] = ((short) (drawX - halfWidth));
                    }
                    rectY[rectCount] = ((short) (drawY + halfHeight));
                    rectHalfWidth[rectCount] = ((short) halfWidth);
                    rectHalfHeight[rectCount] = ((short) halfHeight);
                    // The arrays have three slots, so a frame may carry at most three rectangles.
                    rectCount += 1;
                } else if (imageIndex == 3) {
                    halfWidth = (pack.spriteData[spriteId * 6 + 3] & 0xFF) >> 1;
                    halfHeight = (pack.spriteData[spriteId * 6 + 4] & 0xFF) >> 1;
                    if (facingRight) {
                        pointX[pointCount] = ((short) (drawX + halfWidth));
                    } else {
                        pointX[pointCount] = ((short) (drawX - halfWidth));
                    }
                    pointY[pointCount] = ((short) (drawY + halfHeight));
                    pointHalfWidth[pointCount] = ((short) halfWidth);
                    pointHalfHeight[pointCount] = ((short) halfHeight);
                    // The box's 12-bit code maps to a point type
                    anchorFlags = (pack.spriteData[spriteId * 6 + 1] & 0xFF) | (((pack.spriteData[spriteId * 6 + 2] & 0xF) & 0xFF) << 8);
                    if (anchorFlags == 3983) {
                        anchorFlags = 1;
                    } else if (anchorFlags == 3855) {
                        anchorFlags = 2;
                    } else if (anchorFlags == 2056) {
                        anchorFlags = 3;
                    } else if (anchorFlags == 1028) {
                        anchorFlags = 4;
                    } else if (anchorFlags == 4095) {
                        anchorFlags = 33;
                    } else if (anchorFlags == 3276) {
                        anchorFlags = 34;
                    } else if (anchorFlags == 2184) {
                        anchorFlags = 35;
                    } else if (anchorFlags == 1092) {
                        anchorFlags = 36;
                    }
                    // Codes outside the list above are stored unchanged as the type.
                    pointType[pointCount] = ((short) anchorFlags);
                    pointCount += 1;
                }
            }
        }

        // The clock runs only while there is no active fighter or this animator is paused, and
        // stands still in states 50, 2, 3 and 64.
        if (AssetPak.activeFighter == null || paused) {
            if (AssetPak.state != 50 && AssetPak.state != 2 && AssetPak.state != 3 && AssetPak.state != 64) {
                frameTicks += 1;
                if (frameDuration == -1) {
                    return;
                }
                // A frame lasts about half its stored duration in calls: duration 6 advances on
                // the fourth call, when frameTicks reaches 4.
                if (frameTicks > (frameDuration >> 1)) {
                    frameIndex += 1;
                    loopCount += 1;
                    if (frameIndex < frameEnd) {
                        loadFrame();
                    } else {
                        // At the end the last frame stays current and finished is set; the
                        // animation does not loop by itself.
                        frameIndex -= 1;
                        finished = true;
                    }
                }
            }
        }
    }

    /**
     * idx must be below animCount, since the range ends at animOffsets[idx + 1].
     */
    public void play(int idx) {
        finished = false;
        animIndex = idx;
        frameIndex = (pack.animOffsets[animIndex] & 0xFFFF);
        loopCount = 0;
        frameEnd = (pack.animOffsets[animIndex + 1] & 0xFFFF);
        loadFrame();
    }

    public void loadFrame() {
        // Frame record: a 13-bit part-sequence id in bytes 0-1 (the top three bits are flip bits),
        // duration in byte 2, x and y offsets in bytes 3 and 4.
        blockId = ((pack.frameData[frameIndex * 5] & 0xFF) | ((pack.frameData[frameIndex * 5 + 1] & 0xFF) << 8)) & 0x1FFF;
        // 8191 marks a jump back to another frame of the animation
        if (blockId == 8191) {
            // In the jump record, byte 2 is the target's offset from the animation start; only one
            // jump is followed, and the target's own byte 2 becomes the duration.
            frameIndex = (pack.animOffsets[animIndex] & 0xFFFF) + (pack.frameData[frameIndex * 5 + 2] & 0xFF);
            blockId = ((pack.frameData[frameIndex * 5] & 0xFF) | ((pack.frameData[frameIndex * 5 + 1] & 0xFF) << 8)) & 0x1FFF;
        }
        frameTicks = 0;
        partStart = (pack.seqOffsets[blockId] & 0xFFFF);
        partEnd = (pack.seqOffsets[blockId + 1] & 0xFFFF);
        frameDuration = (pack.frameData[frameIndex * 5 + 2] & 0xFF);
        // A zero duration becomes -1, which render treats as a frame that never advances.
        if (frameDuration == 0) {
            frameDuration = -1;
        }
    }

    public void selectFrame(int idx) {
        // idx counts from the animation's first frame and is not checked against frameEnd. The
        // frame size is recorded as jumpToFrame does, since text and board layout read it.
        jumpToFrame(idx);
    }

    public void jumpToFrame(int idx) {
        // Unlike play, this leaves frameEnd, loopCount and finished unchanged.
        frameIndex = (pack.animOffsets[animIndex] & 0xFFFF) + idx;
        loadFrame();
        partIndex = partStart;
        // Width and height come from the frame's first part only.
        spriteId = ((pack.partData[partIndex * 6] & 0xFF) | ((pack.partData[partIndex * 6 + 1] & 0xFF) << 8)) & 0x1FFF;
        frameWidth = pack.spriteData[spriteId * 6 + 3] & 0xFF;
        frameHeight = pack.spriteData[spriteId * 6 + 4] & 0xFF;
    }

    /**
     * Clears both skip filters so every part is drawn again.
     */
    public void reset() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }
}
