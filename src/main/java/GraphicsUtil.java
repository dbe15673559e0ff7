import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形工具类 - 提供绘图辅助方法和瓦片填充功能
 */
abstract
class GraphicsUtil {

    // 缓存的颜色键
    private static int[] cacheKeys = new int[3];
    
    // 缓存的图像
    private static Image[] cacheImages = new Image[3];
    
    // 缓存写入指针
    private static int cacheCursor = 0;
    
    // 当前选中的颜色
    private static int currentColor;

    /**
     * 设置白色 - 将颜色设为白色
     * @param g Graphics对象
     * @param alpha 未使用
     */
    final static void setWhiteColor(Graphics g, int alpha) {
        // The alpha argument is ignored; the colour is always opaque white.
        g.setColor(0xFFFFFF);
    }

    /**
     * 设置裁剪区域
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * 绘制线段
     * @param g Graphics对象
     * @param x1 起点X坐标
     * @param y1 起点Y坐标
     * @param x2 终点X坐标
     * @param y2 终点Y坐标
     */
    final static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * 填充矩形
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    final static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * 绘制矩形边框
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    final static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    /**
     * 填充圆弧（扇形）
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param startAngle 起始角度
     * @param arcAngle 圆弧角度
     */
    final static void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * 绘制圆弧边框
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param startAngle 起始角度
     * @param arcAngle 圆弧角度
     */
    final static void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * 绘制图像区域（支持裁剪）
     * @param g Graphics对象
     * @param srcImage 源图像
     * @param srcX 源X坐标
     * @param srcY 源Y坐标
     * @param srcWidth 源宽度
     * @param srcHeight 源高度
     * @param transform 变换方式
     * @param dstX 目标X坐标
     * @param dstY 目标Y坐标
     * @param alpha 未使用
     */
    final static void drawClippedRegion(Graphics g, Image srcImage, int srcX, int srcY, 
            int srcWidth, int srcHeight, int transform, int dstX, int dstY, int alpha) {
        // 边界检查和调整
        if (srcX < 0) {
            // Parts outside the image are trimmed. For example, srcX = -3 with width 10 becomes
            // srcX = 0 with width 7. An image 50 wide with srcX 45 and width 10 trims the width to
            // 5.
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= srcImage.getWidth()) {
            srcWidth += srcImage.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= srcImage.getHeight()) {
            srcHeight += srcImage.getHeight() - (srcY + srcHeight);
        }
        
        // Nothing is drawn when the whole region falls outside the image.
        if (srcHeight <= 0 || srcWidth <= 0) {
            return;
        }
        
        try {
            // 绘制图像区域
            g.drawRegion(srcImage, srcX, srcY, srcWidth, srcHeight, transform, dstX, dstY, 20);
        } catch (IllegalArgumentException e) {
            return;
        } catch (Exception e) {
            // 忽略其他异常
        }
    }

    /**
     * 填充三角形
     * @param g Graphics对象
     * @param x1 顶点1 X坐标
     * @param y1 顶点1 Y坐标
     * @param x2 顶点2 X坐标
     * @param y2 顶点2 Y坐标
     * @param x3 顶点3 X坐标
     * @param y3 顶点3 Y坐标
     */
    final static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * 选择瓦片颜色 - 用于瓦片填充
     * @param color 颜色值
     */
    public static void selectTileColor(int color) {
        // Three colours are cached as 32×32 tiles. A new colour takes the slot under cacheCursor,
        // which cycles 0, 1, 2, so the oldest entry is overwritten.
        currentColor = color;
        int cacheIndex = -1;
        
        // 查找缓存中是否已存在该颜色
        for (int i = 0; i < 3; i++) {
            // Keys start at 0, so colour 0 matches slot 0 on first use; that slot's image is still
            // null and is created below.
            if (cacheKeys[i] == color) {
                cacheIndex = i;
                break;
            }
        }
        
        // 如果没有找到，分配新的缓存槽
        if (cacheIndex == -1) {
            cacheIndex = cacheCursor;
            cacheCursor = (cacheCursor + 1) % 3;
        }
        
        // 如果颜色不同，更新缓存
        if (color != cacheKeys[cacheIndex]) {
            cacheKeys[cacheIndex] = color;
            cacheImages[cacheIndex] = null;
        }
        
        // 创建瓦片图像（如果不存在）
        if (cacheImages[cacheIndex] == null) {
            // Tiles are 32×32, which is 1024 pixels. The pixel array is filled on every creation,
            // so reusing a shared buffer is fine.
            int[] pixels;
            
            if (TileSet.sharedBuffer != null) {
                pixels = TileSet.getSharedBuffer();
            } else {
                pixels = new int[1024];
            }
            
            // 填充像素数组
            for (int i = 0; i < 1024; i++) {
                pixels[i] = color;
            }
            
            // 创建RGB图像
            cacheImages[cacheIndex] = GameLoopCanvas.createRgbImage(pixels, 32, 32, true);
        }
    }

    /**
     * 瓦片填充 - 用瓦片图案填充矩形区域
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    public static void fillTiled(Graphics g, int x, int y, int width, int height) {
        // 获取裁剪区域
        int clipX = g.getClipX();
        // The fill covers only the overlap of the rectangle with the current clip. For example, x
        // = 10, width 100 with a clip from 0 to 64 fills 10 to 64, a width of 54.
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // 计算实际填充区域（与裁剪区域相交）
        int startX = x > clipX ? x : clipX;
        int startY = y > clipY ? y : clipY;
        
        int endX = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int endY = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        
        int fillWidth = endX - startX;
        int fillHeight = endY - startY;
        
        if (fillWidth <= 0 || fillHeight <= 0) {
            return;
        }
        
        // 将裁剪区域限制在填充区域内
        setClipRect(g, startX, startY, fillWidth, fillHeight);
        
        // 查找当前颜色对应的瓦片图像
        Image tileImage = null;
        // fillTiled uses the colour last passed to selectTileColor. If no tile is cached for it,
        // tileImage stays null and every draw falls into the catch below.
        for (int i = 0; i < 3; i++) {
            if (cacheKeys[i] == currentColor) {
                tileImage = cacheImages[i];
                break;
            }
        }
        
        // 从左上角开始填充瓦片
        int tileX = startX;
        int tileY = startY;
        int rightEdge = fillWidth + startX;
        int bottomEdge = fillHeight + startY;
        
        // 网格填充
        while (tileX < rightEdge) {
            tileY = startY;
            while (tileY < bottomEdge) {
                try {
                    g.drawImage(tileImage, tileX, tileY, 20);
                } catch (Exception e) {
                    // 忽略绘制异常
                }
                tileY += 32;
            }
            // The overlap is covered column by column in 32-pixel steps. A width of 54 takes two
            // columns.
            tileX += 32;
        }
        
        // 恢复原始裁剪区域
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
    }
}
