/*
 * Builds one screen of widgets from a packed byte stream and runs it each frame. The stream is a
 * series of records, each a length byte followed by that many little-endian 16-bit values, and the
 * first value picks the widget class. One constructor loads a full level (mode 0) and the other a
 * popup (mode 1); both fill entities through loadEntities and then order them with sortEntities.
 * update(index) moves focus by key neighbours or touch, refreshes and updates the layout-slot
 * containers, reports focus changes, and clears removed entities. Slot lookup only succeeds while
 * this level's stackId matches the top of Utils.levelStack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡类 - 管理游戏界面中所有实体
 * 维护实体列表，处理焦点切换、事件分发等
 */
public final class GameLevel {
    
    // 全屏判定尺寸
    private static final int FULL_SCREEN_WIDTH = 640;
    /**
     * A frame widget (type 9) starting at or above the origin and covering at least 640 by 360
     * sets hasFullScreen.
     */
    private static final int FULL_SCREEN_HEIGHT = 360;

    // 关卡索引和计数
    private int savedSlot = 0;
    private int savedIndex = 0;
    /**
     * entities is created lazily on the first loaded record, so it stays null for empty or
     * rejected data; entityCount is re-synced to entities.size() after every add and removal, and
     * all loops are bounded by it.
     */
    int levelId;
    Vector entities;
    int entityCount = 0;
    /**
     * May be null; update then calls selectFirstEntity, and it is cleared when the focused entity
     * is removed.
     */
    Widget focusEntity;
    
    // 渲染相关
    private boolean needsRebuild = false;
    /**
     * Indices into entities, ordered by ascending getStyle; only the first entityCount entries are
     * meaningful, and entities itself is never reordered.
     */
    int[] sortOrder = new int[20];
    
    // 特殊实体引用
    Widget slotZero;
    private Widget slotOne;
    private Widget slotTwo;
    /**
     * Set from loaded carousels with mode 0 (the last one loaded wins) or through setExitItem.
     */
    private Widget exitItem;
    /**
     * Group id of the focus as last committed; while it differs from focusEntity's group id,
     * update treats the focus as changed.
     */
    int activeId;
    /**
     * 0 for a full level, 1 for a popup; chooses the branch in update and whether loadEntities
     * records counterItem.
     */
    int mode;
    int sourceLevelId;
    int sourceParam;
    /**
     * Only filled in popup mode: the last type 6 entity loaded.
     */
    Widget counterItem;
    boolean hasFullScreen = false;
    
    // 父关卡引用
    GameEntity parentScene;
    GameEntity ownerScene;
    
    // 时间戳
    public long lastUpdateTime = 0;
    
    // 状态
    private boolean needsRefresh = false;
    /**
     * isCurrentLevel compares this with the stackId of the level on top of Utils.levelStack.
     */
    int stackId = 0;

    /**
     * 默认构造函数
     */
    GameLevel() {
    }

    /**
     * 完整构造函数 - 加载指定关卡
     * @param levelId 关卡ID
     * @param parentLevel 父关卡
     * @param scene 场景引用
     */
    GameLevel(int levelId, GameEntity parentLevel, GameEntity scene) {
        // Full-level constructor: parent and owner scene are taken directly from the arguments.
        this.mode = 0;
        this.parentScene = parentLevel;
        this.ownerScene = scene;
        
        boolean isValid = false;
        
        // Accepts ids 0 to 81; any other id leaves entities null and skips sorting, so update
        // returns at once.
        if (levelId >= 0 && levelId < 82) {
            this.levelId = levelId;
            hasFullScreen = false;
            
            // A null result leaves the level empty, like an out-of-range id.
            byte[] levelData = Utils.loadLevelData(this.levelId);
            if (levelData != null) {
                // The palette is initialised before any widget of this level is built.
                Widget.initPalette();
                loadEntities(levelData);
                isValid = true;
                
                // 特殊关卡处理
                if (levelId == 54 || levelId == 5) {
                    // Only levels 54 and 5 switch service repaints off here.
                    GameLoopCanvas.setServiceRepaints(false);
                }
            }
        }
        
        // Sorting runs only after a successful load, and needsRebuild is cleared since the order
        // is now current.
        if (isValid) {
            sortEntities();
            needsRebuild = false;
        }
    }

    /**
     * 弹窗构造函数
     * @param levelId 关卡ID
     * @param parentLevelId 父关卡ID
     * @param param 参数
     * @param entities 实体列表
     */
    GameLevel(int levelId, int parentLevelId, int param, Vector entities) {
        // Popup constructor: the scenes are inherited from the level found by parentLevelId, and
        // stay null if no such level is found.
        this.mode = 1;
        this.sourceLevelId = parentLevelId;
        this.sourceParam = param;
        
        // 获取父关卡信息
        GameLevel parentLevel = Utils.findLevel(parentLevelId);
        if (parentLevel != null) {
            this.parentScene = parentLevel.parentScene;
            this.ownerScene = parentLevel.ownerScene;
        }
        
        boolean isValid = false;
        
        // The popup bound is 0 to 80, one lower than the full-level constructor's.
        if (levelId >= 0 && levelId < 81) {
            this.levelId = levelId;
            byte[] levelData = Utils.loadPopupData(this.levelId);
            if (levelData != null) {
                Widget.initPalette();
                loadEntities(levelData);
                isValid = true;
            }
        }
        
        if (isValid) {
            sortEntities();
            needsRebuild = false;
        }
    }

    /**
     * 从二进制数据加载实体
     * @param data 关卡数据
     */
    private void loadEntities(byte[] data) {
        // Each record uses 1 + 2 * length bytes, so pos always lands on the next length byte.
        int pos = 0;
        Widget entity = null;
        
        while (pos < data.length) {
            Widget newEntity = null;
            
            // 读取实体数据长度
            int length = data[pos++] & 0xff;
            
            // 读取实体数据
            short[] entityData = new short[length];
            for (int i = 0; i < length; i++) {
                // Little-endian: bytes 0x34, 0x12 give 0x1234.
                entityData[i] = (short) ((data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8));
                pos += 2;
            }
            
            // 根据类型创建实体
            short type = entityData[0];
            // A type not listed leaves newEntity null, so the record is read and dropped.
            switch (type) {
                case 11: // 按钮
                    newEntity = new ButtonWidget(entityData, this);
                    // Buttons, list views, text inputs and bounded widgets of list type 3 get flag
                    // 512 at load.
                    newEntity.addFlag(512);
                    break;
                case 9: // 帧窗口
                    newEntity = new FrameWidget(entityData, this);
                    break;
                case 3: // 容器
                    newEntity = new Container(entityData, this);
                    break;
                case 8: // 轮播菜单
                    newEntity = new CarouselMenu(entityData, this);
                    break;
                case 5: // 列表视图
                    newEntity = new ListView(entityData, this);
                    newEntity.addFlag(512);
                    break;
                case 1: // 文本窗口
                    newEntity = new TextWidget(entityData, this);
                    break;
                case 10: { // 有界物体
                    Bounded bounded = new Bounded(entityData, this);
                    newEntity = bounded;
                    if (bounded.getListType() == 3) {
                        newEntity.addFlag(512);
                    }
                    break;
                }
                case 4: // 文本输入
                    newEntity = new TextInputItem(entityData, this);
                    newEntity.addFlag(512);
                    break;
                case 2: // 玩家物品
                    newEntity = new ItemListView(entityData, this);
                    break;
                case 6: // 图像计数器
                    newEntity = new screenState(entityData, this);
                    break;
                case 100:
                case 101: // 脚本
                    newEntity = new ScriptCommand(entityData, this);
                    break;
            }
            
            // Only a newly built widget can set the full-screen flag or the focus.
            if (newEntity != null) {
                // 检查是否覆盖全屏
                if (newEntity.getType() == 9
                    && newEntity.getPosX() <= 0 && newEntity.getPosY() <= 0
                    && newEntity.getWidth() >= FULL_SCREEN_WIDTH && newEntity.getHeight() >= FULL_SCREEN_HEIGHT) {
                    hasFullScreen = true;
                }
                
                // 设置焦点实体
                if (newEntity.hasFlag(1) && newEntity.hasFlag(2) && !newEntity.hasFlag(8)) {
                    focusEntity = newEntity;
                    activeId = focusEntity.getGroupId();
                }
                
                entity = newEntity;
            }
            
            // entity is non-null only when this record built a widget, and is reset to null after
            // adding, so a dropped record never re-adds the previous widget.
            if (entity != null) {
                if (entities == null) {
                    entities = new Vector();
                }
                
                entity.setContainer(this);
                // Flag 64 marks a pending layout; removeDeadEntities calls onLayout once and
                // clears it.
                entity.addFlag(64);
                entities.addElement(entity);
                
                // 特殊实体标记
                if (entity.getType() == 8) {
                    CarouselMenu tabView = (CarouselMenu) entity;
                    if (tabView.getMode() == 0) {
                        this.exitItem = entity;
                    }
                }
                
                if (mode == 1 && entity.getType() == 6) {
                    counterItem = entity;
                }
                
                entity.copyBoundsToArray();
                entityCount = entities.size();
                entity = null;
            }
        }
    }

    /**
     * 根据ID查找实体
     * @param groupId 实体ID
     * @return 找到的实体，未找到则返回null
     */
    final Widget findEntityById(int groupId) {
        // Ids of zero or below never match, so they always give null.
        if (groupId <= 0) {
            return null;
        }
        
        if (entities == null || entities.size() == 0) {
            return null;
        }
        
        for (int i = 0; i < entityCount; i++) {
            Widget entity = (Widget) entities.elementAt(i);
            if (entity != null && entity.getGroupId() == groupId) {
                return entity;
            }
        }
        
        return null;
    }

    /**
     * The first entity of the given type in load order, or null.
     */
    final Widget findEntityByType(int type) {
        for (int i = 0; i < entityCount; i++) {
            Widget entity = (Widget) entities.elementAt(i);
            if (entity != null && entity.getType() == type) {
                return entity;
            }
        }
        return null;
    }
    
    /**
     * 检查按键是否被按下
     * @param keyIndex 按键索引
     * @return 是否按下
     */
    private static boolean isKeyDown(int keyIndex) {
        byte[] keyStates = GameLoopCanvas.getKeyStates();
        if (keyStates != null && keyIndex >= 0 && keyIndex < keyStates.length) {
            // A key counts as down when its state is 1 or at least 7; any other state, or an index
            // outside the array, gives false.
            return keyStates[keyIndex] == 1 || keyStates[keyIndex] >= 7;
        }
        return false;
    }

    /**
     * 设置焦点实体
     * @param entity 要设置的实体
     */
    public final void setFocusEntity(Widget entity) {
        // needsRefresh lets the next update commit activeId to the new focus after its
        // focus-change handling has run.
        focusEntity = entity;
        needsRefresh = true;
    }

    /**
     * 根据ID设置焦点
     * @param groupId 实体ID
     */
    final void setFocusById(int groupId) {
        Widget entity = findEntityById(groupId);
        if (entity != null) {
            focusEntity = entity;
            needsRefresh = true;
        }
    }

    /**
     * 获取关卡ID
     * @return 关卡ID
     */
    final int getLevelId() {
        return levelId;
    }

    /**
     * 主更新方法 - 处理输入并更新所有实体
     * @param index 更新索引
     */
    final void update(int index) {
        // System values are loaded before either mode does its work.
        Widget.loadSysValues();
        
        switch (mode) {
            case 0: // 完整模式
                if (entities == null || entities.size() == 0) {
                    return;
                }
                
                // Key navigation only runs when the focus lacks flags 8, 4096, 128 and 1024.
                if (focusEntity != null && !focusEntity.hasFlag(8)
                    && !focusEntity.hasFlag(4096) && !focusEntity.hasFlag(128)
                    && !focusEntity.hasFlag(1024)) {
                    
                    // 处理导航键
                    if (isKeyDown(1)) {
                        // Only one direction is handled per frame, checked in the order up, down,
                        // left, right; up also needs isInitialized and down needs isConfigured.
                        if (focusEntity.getUpNeighbor() != null && focusEntity.isInitialized()) {
                            focusEntity = findNextEntity(1);
                        }
                    } else if (isKeyDown(2)) {
                        if (focusEntity.getDownNeighbor() != null && focusEntity.isConfigured()) {
                            focusEntity = findNextEntity(2);
                        }
                    } else if (isKeyDown(3)) {
                        if (focusEntity.getLeftNeighbor() != null) {
                            focusEntity = findNextEntity(3);
                        }
                    } else if (isKeyDown(4)) {
                        if (focusEntity.getRightNeighbor() != null) {
                            focusEntity = findNextEntity(4);
                        }
                    }
                } else if (focusEntity == null) {
                    // With no focus, the first focusable entity is picked and needsRefresh is set.
                    selectFirstEntity();
                } else if (focusEntity.hasFlag(8) || focusEntity.hasFlag(4096)
                    || focusEntity.hasFlag(128)) {
                    // A focus flagged 8, 4096 or 128 is dropped; one flagged only 1024 keeps the
                    // focus but cannot be moved by keys.
                    focusEntity = null;
                }
                
                // 处理触摸事件
                if (entities != null && entities.size() != 0) {
                    // Touch overrides key navigation: the first entity in load order that has flag
                    // 1, lacks flags 8 and 4096, contains the press point, and is not a container
                    // unless its layout mode is 3, takes the focus.
                    int touchX = GameLoopCanvas.getPressX();
                    int touchY = GameLoopCanvas.getPressY();
                    
                    for (int i = 0; i < entityCount; i++) {
                        Widget entity = (Widget) entities.elementAt(i);
                        if (entity.hasFlag(1)
                            && (entity.getType() != 3 || (entity.getType() == 3 && ((Container) entity).getLayoutMode() == 3))
                            && !entity.hasFlag(8)
                            && !entity.hasFlag(4096)
                            && entity.containsPoint(touchX, touchY)) {
                            
                            focusEntity = entity;
                            break;
                        }
                    }
                }
                
                // 更新特殊槽位实体
                updateSlots();
                // Slots are re-found and updated before the focused entity, and the exit item is
                // updated after them.
                updateEntity(slotZero, index);
                updateEntity(slotOne, index);
                updateEntity(slotTwo, index);
                updateEntity(exitItem, index);
                
                // 处理焦点切换
                if (focusEntity != null && activeId != focusEntity.getGroupId()) {
                    // An index of 0 does not request the commit here; a release or an earlier
                    // setFocus call can still do it.
                    if (index != 0) {
                        needsRefresh = true;
                    }
                    
                    Utils.onFocusChanged();
                    
                    // Focus listeners are told only while a press is active: first the old entity
                    // (found by activeId) with false, then the new focus with true.
                    if (GameLoopCanvas.hasPressed()) {
                        Widget activeEntity = findEntityById(activeId);
                        if (activeEntity != null) {
                            Utils.notifyFocus(false, this, activeEntity);
                        }
                        Utils.notifyFocus(true, this, focusEntity);
                    }
                    
                    if (focusEntity.getType() == 2) {
                        ((ItemListView) focusEntity).markDirty();
                    }
                    
                    // Records when the focus last changed.
                    lastUpdateTime = GameLoopCanvas.nowMillis();
                }
                
                // Cleanup runs before the focused entity is updated, so an entity flagged 128 is
                // released, loses the focus and is skipped rather than updated.
                removeDeadEntities();
                updateEntity(focusEntity, index);
                
                // Re-sorts only when removals happened this frame.
                if (needsRebuild) {
                    sortEntities();
                    needsRebuild = false;
                }
                
                // A release commits the current focus below.
                if (GameLoopCanvas.hasReleased()) {
                    needsRefresh = true;
                }
                
                // Committing activeId ends the focus-change handling above until the focus moves
                // again.
                if (focusEntity != null && needsRefresh) {
                    activeId = focusEntity.getGroupId();
                    needsRefresh = false;
                }
                break;
                
            case 1: // 弹窗模式
                // Popup mode handles no input; it updates slots 0 and 1 and the counter, and only
                // then re-finds slots, so a newly found slot is first updated on the next frame.
                updateEntity(slotZero, index);
                updateEntity(slotOne, index);
                updateEntity(counterItem, index);
                updateSlots();
                removeDeadEntities();
                
                if (needsRebuild) {
                    sortEntities();
                    needsRebuild = false;
                }
                break;
        }
    }

    /**
     * 移除所有标记为删除的实体
     */
    private void removeDeadEntities() {
        // Removing at i shifts later elements down, so i steps back to visit the one moved into
        // slot i. entityCount is re-read on each test, so the loop never runs past the end.
        for (int i = 0; i < entityCount; i++) {
            // Null entries are skipped.
            Widget entity = (Widget) entities.elementAt(i);
            if (entity == null) continue;
            
            if (entity.hasFlag(128)) {
                // Type 101 scripts run on every pass; type 100 scripts are only built and updated.
                removeEntity(i--);
            } else if (entity.getType() == 101) {
                ((ScriptCommand) entity).execute();
            } else if (!entity.hasFlag(4)
                && !entity.hasFlag(8)
                && !entity.hasFlag(4096)) {
                
                // Runs onLayout once per flag-64 mark, only for entities not flagged 4, 8 or 4096.
                if (entity.hasFlag(64)) {
                    entity.onLayout();
                    entity.removeFlag(64);
                }
                
                if (entity.getType() == 11) {
                    ButtonWidget button = (ButtonWidget) entity;
                    // Every visible button calls selectPrevious then selectNext on each pass.
                    button.selectPrevious();
                    button.selectNext();
                }
            }
        }
    }

    /**
     * 移除指定位置的实体并释放其资源
     * @param index 实体位置
     */
    private void removeEntity(int index) {
        // The entity is released before it leaves the list, and the focus is cleared if it was the
        // one removed.
        if (entities == null || entities.size() == 0) {
            return;
        }
        Widget entity = (Widget) entities.elementAt(index);
        if (entity != null) {
            releaseEntity(entity);
        }
        if (entity == focusEntity) {
            focusEntity = null;
        }
        entities.removeElementAt(index);
        entityCount = entities.size();
        // sortOrder now holds stale indices, so update re-sorts before it is used again.
        needsRebuild = true;
    }

    /**
     * 绘制帧图像（4个角）
     * @param g 图形上下文
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    static void drawFrame(Graphics g, int frameIndex, int x, int y, int width, int height) {
        // Draws the same frame at the four corners of the rectangle, inset by the frame size; with
        // x 0, width 100 and frame width 10, the right corners start at x 90.
        int w = Utils.spriteSheets[0].getFrameWidth(frameIndex);
        int h = Utils.spriteSheets[0].getFrameHeight(frameIndex);
        
        // The corners use transformOrder[0], transform 1, transform 2 and transformOrder[3] in
        // turn.
        Utils.spriteSheets[0].drawFrame(g, frameIndex, x, y, TileSet.transformOrder[0]);
        Utils.spriteSheets[0].drawFrame(g, frameIndex, x + width - w, y, 1);
        Utils.spriteSheets[0].drawFrame(g, frameIndex, x, y + height - h, 2);
        Utils.spriteSheets[0].drawFrame(g, frameIndex, x + width - w, y + height - h, TileSet.transformOrder[3]);
    }

    /**
     * 释放实体资源
     * @param entity 要释放的实体
     */
    static void releaseEntity(Widget entity) {
        // Links are released before onUpdate is called.
        entity.releaseLinks();
        entity.onUpdate();
    }

    /**
     * 更新实体状态
     * @param entity 实体
     * @param index 更新索引
     */
    private static void updateEntity(Widget entity, int index) {
        // Null entities and those flagged 4, 8 or 4096 are skipped; bounds are copied before
        // handleCommand so the command sees current bounds.
        if (entity != null 
            && !entity.hasFlag(4)
            && !entity.hasFlag(8)
            && !entity.hasFlag(4096)) {
            entity.copyBoundsToArray();
            entity.handleCommand(index);
        }
    }

    /**
     * 查找下一个可聚焦实体
     * @param direction 方向 (1=上, 2=下, 3=左, 4=右)
     * @return 下一个可聚焦实体
     */
    private Widget findNextEntity(int direction) {
        // Each key direction maps to one of four neighbour getters: 1 to getUpNeighbor, 2 to
        // getDownNeighbor, 3 to getLeftNeighbor, 4 to getRightNeighbor.
        if (focusEntity == null) {
            return null;
        }
        
        if (entities == null || entities.size() == 0) {
            return null;
        }
        
        Widget current = focusEntity;
        Widget next = null;
        
        while (true) {
            switch (direction) {
                case 1:
                    next = current.getUpNeighbor();
                    break;
                case 2:
                    next = current.getDownNeighbor();
                    break;
                case 3:
                    next = current.getLeftNeighbor();
                    break;
                case 4:
                    next = current.getRightNeighbor();
                    break;
            }
            
            // A missing neighbour, or one without flag 1, keeps the current focus.
            if (next == null || !next.hasFlag(1)) {
                next = focusEntity;
                break;
            }
            
            // Neighbours flagged 8 are stepped over in the same direction: with A then B (flag 8)
            // then C, moving from A gives C.
            if (next.hasFlag(8)) {
                current = next;
                continue;
            }
            
            break;
        }
        
        return next;
    }

    /**
     * 选择第一个可聚焦实体
     */
    final void selectFirstEntity() {
        // Does nothing if a focus already exists.
        if (entities == null || entities.size() == 0) {
            return;
        }
        
        if (focusEntity != null) {
            return;
        }
        
        // Takes the first entity in load order with flags 1 and 2 and without flags 8 and 4096; if
        // none qualifies, the focus stays null.
        for (int i = 0; i < entityCount; i++) {
            Widget entity = (Widget) entities.elementAt(i);
            if (entity.hasFlag(1)
                && entity.hasFlag(2)
                && !entity.hasFlag(8)
                && !entity.hasFlag(4096)) {
                focusEntity = entity;
                needsRefresh = true;
                return;
            }
        }
    }

    /**
     * 更新槽位实体引用
     */
    private void updateSlots() {
        boolean findSlotZero = false;
        boolean findSlotOne = false;
        boolean findSlotTwo = false;
        
        // A slot is cleared and searched again when empty or flagged 8 or 4096.
        if (slotZero == null || slotZero.hasFlag(8) || slotZero.hasFlag(4096)) {
            findSlotZero = true;
            slotZero = null;
        }
        if (slotOne == null || slotOne.hasFlag(8) || slotOne.hasFlag(4096)) {
            findSlotOne = true;
            slotOne = null;
        }
        if (slotTwo == null || slotTwo.hasFlag(8) || slotTwo.hasFlag(4096)) {
            findSlotTwo = true;
            slotTwo = null;
        }
        
        if (!findSlotZero && !findSlotOne && !findSlotTwo) {
            return;
        }
        
        // One pass fills every requested slot with its first match in load order; a slot with no
        // match stays null.
        for (int i = 0; i < entityCount; i++) {
            Widget entity = (Widget) entities.elementAt(i);
            if (findSlotZero && matchesSlot(entity, 0)) {
                slotZero = entity;
                findSlotZero = false;
            }
            if (findSlotOne && matchesSlot(entity, 1)) {
                slotOne = entity;
                findSlotOne = false;
            }
            if (findSlotTwo && matchesSlot(entity, 2)) {
                slotTwo = entity;
                findSlotTwo = false;
            }
            // Stops once all requested slots are filled.
            if (!findSlotZero && !findSlotOne && !findSlotTwo) {
                break;
            }
        }
    }
    
    /**
     * 检查实体是否匹配槽位
     * @param entity 实体
     * @param slot 槽位号
     * @return 是否匹配
     */
    private boolean matchesSlot(Widget entity, int slot) {
        // Nothing matches unless this level is on top of the stack, so a covered level loses its
        // slots when they need refilling.
        return isCurrentLevel()
            && entity != null
            && entity.getType() == 3
            && !entity.hasFlag(8)
            && !entity.hasFlag(4096)
            && !entity.hasFlag(4)
            && !entity.hasFlag(128)
            && ((Container) entity).getLayoutMode() == slot;
    }

    /**
     * 重置所有实体状态
     */
    final void resetEntities() {
        // Every entity not flagged 128 is marked for a fresh onLayout call, and flag 256 is
        // cleared.
        for (int i = 0; i < entityCount; i++) {
            Widget entity = (Widget) entities.elementAt(i);
            if (entity != null && !entity.hasFlag(128)) {
                entity.addFlag(64);
                entity.removeFlag(256);
            }
        }
    }

    /**
     * 对实体进行排序
     */
    private void sortEntities() {
        if (entities == null || entities.size() == 0) {
            return;
        }
        
        // 初始化排序数组
        if (sortOrder == null || entityCount > sortOrder.length) {
            // The array grows to max(entityCount, 20) and never shrinks.
            int size = entityCount > 20 ? entityCount : 20;
            sortOrder = new int[size];
        }
        
        // Starts from load order, so entities with equal style keep their load order.
        for (int i = 0; i < entityCount; i++) {
            sortOrder[i] = i;
        }
        
        // 冒泡排序
        Widget entity0 = null;
        Widget entity1 = null;
        
        // Bubble sort that swaps only on a strictly greater style; styles 2, 1, 2 give the order
        // 1, 0, 2.
        for (int i = 0; i < entityCount - 1; i++) {
            // A pass with no swaps ends the sort early.
            boolean sorted = true;
            
            for (int j = 0; j < entityCount - 1 - i; j++) {
                int index0 = sortOrder[j];
                int index1 = sortOrder[j + 1];
                entity0 = (Widget) entities.elementAt(index0);
                entity1 = (Widget) entities.elementAt(index1);
                
                if (entity0.getStyle() > entity1.getStyle()) {
                    sortOrder[j] = index1;
                    sortOrder[j + 1] = index0;
                    sorted = false;
                }
            }
            
            if (sorted) {
                return;
            }
        }
    }

    /**
     * 检查是否为当前关卡
     * @return 是否是当前关卡
     */
    public final boolean isCurrentLevel() {
        // Reads the element at levelStackSize - 1; equal stackIds count as current even for a
        // different GameLevel object.
        GameLevel topLevel = (GameLevel) Utils.levelStack.elementAt(Utils.levelStackSize - 1);
        if (topLevel.stackId == stackId) {
            return true;
        }
        return false;
    }

    /**
     * 获取计数器当前值
     * @return 计数器当前值
     */
    public final int getCounterValue() {
        // Reads the counter's content width as its value, or 0 when there is no type 6 counter.
        if (counterItem != null && counterItem.getType() == 6) {
            return ((screenState) counterItem).getContentWidth();
        }
        return 0;
    }

    /**
     * 获取计数器最大值
     * @return 计数器最大值
     */
    public final int getCounterLimit() {
        if (counterItem != null && counterItem.getType() == 6) {
            // The limit is the counter's content height.
            return ((screenState) counterItem).getContentHeight();
        }
        return 0;
    }

    /**
     * 设置退出按钮
     * @param exitWidget 退出按钮
     */
    public final void setExitItem(Widget exitWidget) {
        // A non-null widget that is not type 8 is ignored and the previous exit item is kept; null
        // clears it.
        if (exitWidget != null && exitWidget.getType() == 8) {
            this.exitItem = exitWidget;
        } else if (exitWidget == null) {
            exitItem = null;
        }
    }

    /**
     * 获取所属场景
     * @return 场景引用
     */
    public final GameEntity getOwnerScene() {
        return ownerScene;
    }
}
