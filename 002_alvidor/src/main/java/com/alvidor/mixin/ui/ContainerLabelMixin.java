package com.alvidor.mixin.ui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Kenshi menu type is cream, not vanilla's dark gray: replaces the packed color 0x404040 used in
 * {@code renderLabels}.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerLabelMixin {

  @ModifyConstant(method = "renderLabels",
      constant = @Constant(intValue = 0x404040))
  private int alvidor$labelColor(int vanilla) {
    return 0xFFF2E8CC; // opaque Kenshi cream
  }
}
