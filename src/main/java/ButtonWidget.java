/*
 * A focusable on-screen cell that shows one kind of content at a time. The content is text, an
 * image, sprite panels bound to choice entities, a scene with a selectable cursor entry, or a
 * scrolled frame, and the attach or set method called last picks it. The data constructor stores
 * the ids of three linked widgets. onLayout resolves them through the container and passes the
 * left one to onChildChanged. handleCommand passes the right one on entry to the group and the
 * center one on key 5 or on a touch of the cell or a scene entry. paint draws an optional
 * background box, then the content clipped to the cell. onUpdate drops the panel, icon, scene and
 * cursor references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A focusable cell whose drawing and input depend on contentMode: 0 label, 1 icon, 2 choice
 * panel, 3 plain panel, 4 choice with label, 5 scene cursor, 6 framed scroll, 7 secondary panel
 * only.
 */
public final class ButtonWidget extends Widget {
   private Sprite primaryPanel;
   private Sprite secondaryPanel;
   private Image icon;
   private String label;
   /**
    * -1 means nothing has been attached yet, which is the only state in which attachSecondaryPanel
    * switches to mode 7.
    */
   private int contentMode = -1;
   private boolean hasPanel;
   /**
    * Ids read from the level data; the widgets they name are looked up only in onLayout.
    */
   private int leftWidgetId;
   private int rightWidgetId;
   private int centerWidgetId;
   private Widget leftWidget;
   private Widget rightWidget;
   private Widget centerWidget;
   private GameEntity primaryChoice;
   private GameEntity secondaryChoice;
   private SceneMap scene;
   /**
    * The scene entry the cursor sits on, or null when the scene has no type 10008 entry in slot 5.
    */
   private Settings cursorSprite;
   /**
    * Cursor position in fixed point with 8 fractional bits, copied from cursorSprite in
    * attachScene and handleCommand.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Starts true and is cleared the first time handleCommand runs rightWidget.
    */
   private boolean focusable;
   /**
    * Set when rightWidget runs and cleared once the container's active group equals this widget's
    * group again.
    */
   private boolean rightWidgetRun;
   /**
    * Reset to 0 by attachSceneWithIndex and passed to drawWidgetFrame in mode 6.
    */
   private int sceneScroll;
   /**
    * Size of the touch box centred on each scene entry; the static block sets both to 50, so a box
    * reaches 25 pixels each way from the entry.
    */
   private static int itemWidth;
   private static int itemHeight;

   static {
      int[] palette = new int[]{-2426, -16777216, -2426, -16777216};
      int[] altPalette = new int[]{-1441912, -16777216, -1441912, -16777216};
      itemWidth = 50;
      itemHeight = 50;
   }

   /**
    * Container and linked ids stay unset, so onLayout finds no linked widgets for a cell built
    * this way.
    */
   ButtonWidget() {
      this.focusable = true;
   }

   /**
    * Indexes 13 to 16 of data hold the panel flag and the ids of the three widgets that onLayout
    * resolves.
    */
   ButtonWidget(short[] data, GameLevel level) {
      this.container = level;
      this.loadFromData(data);
      this.hasPanel = data[13] > 0;
      this.leftWidgetId = data[14];
      this.rightWidgetId = data[15];
      this.centerWidgetId = data[16];
      this.label = null;
      this.icon = null;
      this.focusable = true;
   }

   /**
    * An earlier mode is kept, so a secondary panel added after attachPanel or attachLabeledChoice
    * is drawn beside the primary one; on its own it selects mode 7.
    */
   public final void attachSecondaryPanel(Sprite panel, GameEntity choice, boolean active) {
      this.secondaryPanel = panel;
      this.secondaryChoice = choice;
      if (this.contentMode == -1) {
         this.contentMode = 7;
      }

      if (choice != null) {
         this.secondaryChoice.setHighlighted(true);
      }

   }

   /**
    * Same as attachPanel with the choice left inactive.
    */
   public final void attachChoice(Sprite panel, GameEntity choice) {
      this.attachPanel(panel, choice, false);
   }

   public final void attachPanel(Sprite panel, GameEntity choice, boolean active) {
      this.primaryPanel = panel;
      this.primaryChoice = choice;
      this.contentMode = 2;
      if (choice != null) {
         this.primaryChoice.setActive(active);
      }

   }

   /**
    * The label is wrapped with font 0 to the width at the time of the call; a null text keeps
    * whatever label was there before.
    */
   public final void attachLabeledChoice(Sprite panel, GameEntity choice, String text) {
      this.primaryPanel = panel;
      this.primaryChoice = choice;
      if (text != null) {
         this.label = Utils.fonts[0].wrapText(text, super.width);
      }

      this.contentMode = 4;
      if (choice != null) {
         choice.setActive(false);
      }

   }

   public final void setPanel(Sprite panel) {
      this.primaryPanel = panel;
      this.contentMode = 3;
   }

   public final void setLabel(String text) {
      this.label = text;
      this.contentMode = 0;
   }

   public final void setIcon(Image image) {
      this.icon = image;
      this.contentMode = 1;
   }

   /**
    * A null scene still switches to mode 5 but leaves the panel and cursor as they were.
    */
   public final void attachScene(SceneMap scene, Sprite panel) {
      this.scene = scene;
      if (this.scene != null) {
         this.primaryPanel = panel;
         this.cursorSprite = null;
         if (this.scene != null && this.scene.slots != null && this.scene.slots[5] != null) {
            Settings firstMatch = null;

            // prefer the selectable entry matching the current mode, else the first selectable one
            for(int i = 0; i < this.scene.slots[5].length; ++i) {
               Settings entry = this.scene.slots[5][i];
               if (entry != null && entry.typeId == 10008) {
                  if (firstMatch == null) {
                     firstMatch = entry;
                  }

                  if (Utils.session != null && entry.getKindCode() == Utils.session.getMode()) {
                     this.cursorSprite = entry;
                     break;
                  }
               }
            }

            if (this.cursorSprite == null) {
               this.cursorSprite = firstMatch;
            }

            // Without a type 10008 entry in slot 5 there is no cursor, and the position stays.
            if (this.cursorSprite != null) {
               this.cursorSprite.setActive(true);
               this.cursorX = this.cursorSprite.posX;
               this.cursorY = this.cursorSprite.posY;
            }
         }

         // If no cursor entry was found, the scene is focused on the previous cursorX and cursorY.
         Utils.focusScene(this.scene, this.cursorX, this.cursorY, true);
      }

      this.contentMode = 5;
   }

   /**
    * Only the scene and mode change; the scroll restarts at 0 and the primary panel is kept.
    */
   public final void attachSceneWithIndex(SceneMap scene, int index) {
      this.scene = scene;
      this.sceneScroll = 0;
      this.contentMode = 6;
   }

   public final void handleCommand(int command) {
      // Runs rightWidget once on first focus, when input was suppressed, or when the focus has come
      // from another group; a touch commits the group only on release, so rightWidgetRun keeps it
      // to once.
      if (this.isInSameGroup() && (this.focusable || Utils.suppressInput || this.container.activeId != this.groupId && !this.rightWidgetRun) && this.rightWidget != null) {
         this.onChildChanged(this.rightWidget);
         this.focusable = false;
         Utils.suppressInput = false;
         this.rightWidgetRun = true;
      }
      // Once the active group matches again, the flag drops, so a later entry from another group
      // can run rightWidget once more.
      this.rightWidgetRun &= this.container.activeId != this.groupId;

      // Key 5 reaches centerWidget in every mode, before the mode-specific handling below.
      if (GameLoopCanvas.isKeyPressed(5)) {
         this.onChildChanged(this.centerWidget);
      }

      SceneMap currentScene = this.scene;
      switch(this.contentMode) {
      case 5:
         // cursorSprite is set only when attachScene found an entry.
         if (this.cursorSprite != null) {
            // Copied every call so the cursor follows the entry if it has moved.
            this.cursorX = this.cursorSprite.posX;
            this.cursorY = this.cursorSprite.posY;
         }
         if (currentScene != null) {
            currentScene.resetAll();
            Utils.prepareScene(currentScene);
         }

         // A value of -1 in either coordinate means there is no point to test.
         if (currentScene != null && Widget.sysValueA != -1 && Widget.sysValueB != -1) {
            Settings hit = null;

            // positions are fixed point with 8 fractional bits, converted to pixels rounding toward zero
            for(int i = 0; i < currentScene.slots[5].length; ++i) {
               Settings entry = currentScene.slots[5][i];
               // Example: posX minus cameraX of -1000 gives -(1000 >> 8) = -3 pixels, not the -4 a
               // plain shift would give; subtracting 25 puts the box left edge at -28.
               if (entry != null && entry.typeId == 10008 && Utils.pointInRect(Widget.sysValueA, Widget.sysValueB,
                     (entry.posX - Utils.cameraX < 0 ? -1 : 1) * ((entry.posX - Utils.cameraX < 0 ? -(entry.posX - Utils.cameraX) : entry.posX - Utils.cameraX) >> 8) - (itemWidth >> 1),
                     (entry.posY - Utils.cameraY < 0 ? -1 : 1) * ((entry.posY - Utils.cameraY < 0 ? -(entry.posY - Utils.cameraY) : entry.posY - Utils.cameraY) >> 8) - (itemHeight >> 1),
                     itemWidth, itemHeight)) {
                  hit = entry;
                  break;
               }
            }

            // The first entry in slot order whose box contains the point wins, and the point is
            // ignored when Utils.isPointBlocked reports it blocked.
            if (hit != null && !Utils.isPointBlocked(Widget.sysValueA, Widget.sysValueB)) {
               this.cursorSprite.setActive(false);
               this.cursorSprite = hit;
               this.cursorSprite.setActive(true);
               this.onChildChanged(this.centerWidget);
               return;
            }
         }
         break;
      default:
         // In other modes a point counts only while the container's active group is this widget's
         // group.
         if (this.container.activeId == this.groupId && this.containsPoint(Widget.sysValueA, Widget.sysValueB)) {
            this.onChildChanged(this.centerWidget);
         }
      }

   }

   public final void paint(Graphics g) {
      // Palette entry 19 colours the box while the widget is in the active group, entry 18
      // otherwise.
      if (this.hasPanel) {
         Utils.resetClip(g);
         if (this.isInSameGroup()) {
            paintBox(g, this.posX, this.posY, this.width, this.height, Widget.palette[19]);
         } else {
            paintBox(g, this.posX, this.posY, this.width, this.height, Widget.palette[18]);
         }
      }

      // Content is clipped to the cell; the final resetClip releases the clip for later drawing.
      g.setClip(this.posX, this.posY, this.width, this.height);
      int labelOffset;
      switch(this.contentMode) {
      case 0:
         Utils.drawText(g, Utils.fonts[0], 0, this.label, this.posX + (this.width >> 1), this.posY + (this.height >> 1), 3, false);
         break;
      case 1:
         g.drawImage(this.icon, this.posX, this.posY, 0);
         break;
      case 2:
         if (this.primaryPanel != null && this.primaryChoice != null) {
            if (this.secondaryPanel != null && this.secondaryChoice != null) {
               // The secondary panel always plays frame 0, recoloured per the secondary choice, at
               // a quarter of the width; the primary then shifts to two thirds through
               // centerWidthOffset.
               this.secondaryPanel.play(0, -1, false);
               this.secondaryPanel.anim.setActiveRemap(Utils.getSpriteFrame(this.secondaryChoice));
               this.secondaryPanel.setPos(this.posX + this.width / 4, this.posY + this.height - 20);
               this.secondaryPanel.paint(g);
               this.secondaryPanel.advance();
            }

            this.primaryChoice.setActive(true);
            // getFrameFor gets 1 while the widget is in the active group and 0 otherwise,
            // selecting the focused or unfocused look.
            this.primaryPanel.play(this.primaryChoice.getFrameFor(this.isInSameGroup() ? 1 : 0), -1, false);
            this.primaryPanel.setPos(this.posX + this.centerWidthOffset(), this.posY + this.height - 20);
            this.primaryPanel.paint(g);
            this.primaryPanel.advance();
         }
         break;
      case 3:
         if (this.primaryPanel != null) {
            this.primaryPanel.setPos(this.posX + (this.width >> 1), this.posY + this.height - 20);
            this.primaryPanel.paint(g);
            this.primaryPanel.advance();
         }
         break;
      case 4:
         if (this.primaryPanel != null && this.primaryChoice != null) {
            if (this.secondaryPanel != null && this.secondaryChoice != null) {
               this.secondaryPanel.play(0, -1, false);
               this.secondaryPanel.anim.setActiveRemap(Utils.getSpriteFrame(this.secondaryChoice));
               // Mode 4 sits the panels a fifth of the height above the bottom, for example 80
               // pixels down in a cell 100 high, leaving room for the label.
               this.secondaryPanel.setPos(this.posX + this.width / 4, this.posY + this.height - this.height / 5);
               this.secondaryPanel.paint(g);
               this.secondaryPanel.advance();
            }

            this.primaryChoice.setActive(true);
            this.primaryPanel.play(this.primaryChoice.getFrameFor(this.isInSameGroup() ? 1 : 0), -1, false);
            this.primaryPanel.setPos(this.posX + this.centerWidthOffset(), this.posY + this.height - this.height / 5);
            this.primaryPanel.paint(g);
            this.primaryPanel.advance();
            // The clip is dropped before the label, so wrapped text may run past the cell edges.
            Utils.resetClip(g);
            if (this.label != null) {
               if (this.primaryPanel.anim == null) {
                  labelOffset = 0;
               } else {
                  // The label is raised by the height of the panel's current sub-frame, so it sits
                  // above the panel; with no animation it stays 10 pixels above the bottom.
                  labelOffset = this.primaryPanel.anim.getFrameHeight(this.primaryPanel.anim == null ? 0 : this.primaryPanel.anim.getSubFrameIndex(this.primaryPanel.frame, this.primaryPanel.frameIndex));
               }

               Utils.drawText(g, Utils.fonts[0], 0, this.label, this.posX + (this.width >> 1), this.posY + this.height - 10 - labelOffset, 3, false);
            }
         }
         break;
      case 5:
         if (this.scene != null) {
            this.scene.render(g);
            if (this.cursorSprite != null) {
               Settings cursor = this.cursorSprite;
               if (this.primaryPanel != null && cursor != null) {
                  // cursor position is fixed point with 8 fractional bits
                  this.primaryPanel.setPos((this.cursorX < 0 ? -1 : 1) * ((this.cursorX < 0 ? -this.cursorX : this.cursorX) >> 8) - Utils.mapViewX,
                        (this.cursorY < 0 ? -1 : 1) * ((this.cursorY < 0 ? -this.cursorY : this.cursorY) >> 8) - Utils.mapViewY);
                  // The panel frame is the cursor entry's frame index plus one.
                  this.primaryPanel.play(cursor.getFrameIndex() + 1, -1, false);
                  this.primaryPanel.paint(g);
                  this.primaryPanel.advance();
               }

               // The entry itself is drawn only while its position still equals the cursor copy
               // taken in handleCommand.
               if (this.cursorX == this.cursorSprite.posX && this.cursorY == this.cursorSprite.posY) {
                  this.cursorSprite.paint(g);
               }
            }
         }
         break;
      case 6:
         Utils.drawWidgetFrame(g, this, this.sceneScroll);
         break;
      case 7:
         if (this.secondaryPanel != null && this.secondaryChoice != null) {
            this.secondaryPanel.play(0, -1, false);
            this.secondaryPanel.anim.setActiveRemap(Utils.getSpriteFrame(this.secondaryChoice));
            // Mode 7 centres the lone secondary panel at six sevenths of the height.
            this.secondaryPanel.setPos(this.posX + (this.width >> 1), this.posY + this.height * 6 / 7);
            this.secondaryPanel.paint(g);
            this.secondaryPanel.advance();
         }
      }

      Utils.resetClip(g);
   }

   /**
    * contentMode is left unchanged, so mode 5 draws nothing until a scene is attached again.
    */
   public final void onUpdate() {
      if (this.primaryPanel != null) {
         this.primaryPanel = null;
      }

      this.icon = null;
      this.scene = null;
      this.cursorSprite = null;
   }

   public final void onLayout() {
      if (this.container != null) {
         this.leftWidget = this.container.findEntityById(this.leftWidgetId);
         this.rightWidget = this.container.findEntityById(this.rightWidgetId);
         this.centerWidget = this.container.findEntityById(this.centerWidgetId);
      }

      // Runs even without a container, in which case leftWidget is still null.
      this.onChildChanged(this.leftWidget);
   }

   public final GameEntity getChoice() {
      return this.primaryChoice;
   }

   public final int getSelectedIndex() {
      // The cursor entry's kind code, or -1 when there is no cursor.
      return this.cursorSprite == null ? -1 : this.cursorSprite.getKindCode();
   }

   public final boolean hasItems() {
      if (this.cursorSprite == null) {
         return false;
      } else {
         return this.cursorSprite.getItemCount() > 0;
      }
   }

   public final void selectPrevious() {
      // Previous steps the primary choice, only in modes 2 and 4, while selectNext below steps the
      // secondary choice.
      if ((this.contentMode == 4 || this.contentMode == 2) && this.primaryChoice != null) {
         this.primaryChoice.selectPrevious();
      }

   }

   public final void selectNext() {
      if ((this.contentMode == 4 || this.contentMode == 2 || this.contentMode == 7) && this.secondaryChoice != null) {
         this.secondaryChoice.selectNext();
      }

   }

   public final SceneMap getScene() {
      return this.scene;
   }

   private int centerWidthOffset() {
      // Example: width 90 gives 45 alone, or 60 when a secondary panel and choice are both set.
      return this.secondaryPanel == null || this.secondaryChoice == null ? this.width >> 1 : (this.width << 1) / 3;
   }
}
