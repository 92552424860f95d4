/*
 * Runs a two-part delivery through a Port: first an inventory change, then its effects. Stage
 * proofs for the quest side and the player side are tied to one receipt UUID, so an interrupted
 * run can be resumed or cancelled. execute starts a new run, or hands off to recover when the
 * quest proof already holds the same receipt. The steps go in order: prepare, apply the inventory,
 * set the player stage to AFTER, apply the effects, set the quest stage to EFFECTS_COMMITTED, then
 * set both sides to COMMITTED. A checkpoint sits between steps. Any failed check, failed
 * checkpoint or RuntimeException returns HELD, leaving the state for a later recover.
 */
package de.raldaro.shrine;

import java.util.Objects;
import java.util.UUID;

final class VillageIntroDeliveryCoordinator {
   private final VillageIntroDeliveryCoordinator.Port port;

   VillageIntroDeliveryCoordinator(VillageIntroDeliveryCoordinator.Port port) {
      this.port = Objects.requireNonNull(port);
   }

   VillageIntroDeliveryCoordinator.Result execute(UUID receipt) {
      if (receipt == null) {
         return VillageIntroDeliveryCoordinator.Result.REJECTED;
      } else {
         try {
            // A quest proof with the same receipt means this receipt was already started, so it is
            // resumed instead of prepared again.
            if (this.port.questProof() != null) {
               if (this.port.questProof().receipt().equals(receipt)) {
                  return this.recover();
               }
               // A different receipt is still recorded. The default canBeginNext returns false,
               // which keeps the new delivery HELD behind it.
               if (!this.port.canBeginNext()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               }
            }
            // Apart from a null receipt, this is the only path to REJECTED; it happens before
            // prepare changes anything.
            if (!this.port.validateNew()) {
               return VillageIntroDeliveryCoordinator.Result.REJECTED;
            }
            this.port.prepare(receipt);
            // Nothing is changed until both proofs match, the inventory and effects still show
            // their before state, and a checkpoint succeeds.
            if (this.matching() && this.port.inventoryBefore() && this.port.effectsBefore() && this.port.checkpoint()) {
               if(!this.port.applyInventory()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               } else {
			   // The player stage moves to AFTER before the next checkpoint, so a later recover
			   // sees that the inventory side is done and does not apply it twice.
			   this.port.playerStage(VillageIntroDeliveryCoordinator.Stage.AFTER);
			   return !this.port.inventoryAfter() || !this.port.checkpoint() ? VillageIntroDeliveryCoordinator.Result.HELD : this.finishEffects();
		   }
            }
		   return VillageIntroDeliveryCoordinator.Result.HELD;
         } catch (RuntimeException uncertain) {
            return VillageIntroDeliveryCoordinator.Result.HELD;
         }
      }
   }

   /**
    * Chooses the next step from the quest stage q and the player stage p. If both are the same
    * terminal stage, it only re-checkpoints and reports. A cancel is finished only while nothing
    * has been applied. If q is BEFORE and the inventory is in its after state, the effects are
    * completed. Once the effects are applied, the inventory side is completed. Example: q=BEFORE,
    * p=AFTER, inventory after, effects before leads to checkpoint, then finishEffects, then
    * COMMITTED.
    */
   VillageIntroDeliveryCoordinator.Result recover() {
      try {
         if (!this.matching()) {
            return VillageIntroDeliveryCoordinator.Result.HELD;
         } else {
            VillageIntroDeliveryCoordinator.Stage q = this.port.questProof().stage();
            VillageIntroDeliveryCoordinator.Stage p = this.port.playerProof().stage();
            if (q == p && (q == VillageIntroDeliveryCoordinator.Stage.COMMITTED || q == VillageIntroDeliveryCoordinator.Stage.CANCELLED)) {
               if (!this.port.checkpoint()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               } else {
                  return q == VillageIntroDeliveryCoordinator.Stage.COMMITTED ? VillageIntroDeliveryCoordinator.Result.COMMITTED : VillageIntroDeliveryCoordinator.Result.CANCELLED;
               }
            } else if (q == VillageIntroDeliveryCoordinator.Stage.CANCELLED || p == VillageIntroDeliveryCoordinator.Stage.CANCELLED) {
               // A cancel is honoured only if neither side got past BEFORE and both the inventory
               // and the effects still show their before state; otherwise it stays HELD.
               if (q != VillageIntroDeliveryCoordinator.Stage.BEFORE && q != VillageIntroDeliveryCoordinator.Stage.CANCELLED || p != VillageIntroDeliveryCoordinator.Stage.BEFORE && p != VillageIntroDeliveryCoordinator.Stage.CANCELLED || !this.port.inventoryBefore() || !this.port.effectsBefore()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               } else {
                  return this.terminal(VillageIntroDeliveryCoordinator.Stage.CANCELLED);
               }
            } else if (q == VillageIntroDeliveryCoordinator.Stage.BEFORE) {
               // If q is BEFORE but the effects no longer look untouched, the state is
               // inconsistent and is held for inspection.
               if (!this.port.effectsBefore()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               } else if (p == VillageIntroDeliveryCoordinator.Stage.BEFORE && this.port.inventoryBefore()) {
                  return this.terminal(VillageIntroDeliveryCoordinator.Stage.CANCELLED);
               } else if ((p == VillageIntroDeliveryCoordinator.Stage.AFTER || p == VillageIntroDeliveryCoordinator.Stage.COMMITTED) && this.port.inventoryAfter()) {
                  return !this.port.checkpoint() ? VillageIntroDeliveryCoordinator.Result.HELD : this.finishEffects();
               } else {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               }
            } else if ((q == VillageIntroDeliveryCoordinator.Stage.EFFECTS_COMMITTED || q == VillageIntroDeliveryCoordinator.Stage.COMMITTED) && this.port.effectsAfter()) {
               // effects already applied; finish the inventory side if it is still pending
               if (p == VillageIntroDeliveryCoordinator.Stage.BEFORE) {
                  // The player side is still BEFORE although the effects are in, so the inventory
                  // is applied here, with the same checks and checkpoint as in execute.
                  if (!this.port.inventoryBefore() || !this.port.checkpoint() || !this.port.applyInventory()) {
                     return VillageIntroDeliveryCoordinator.Result.HELD;
                  }
                  this.port.playerStage(VillageIntroDeliveryCoordinator.Stage.AFTER);
                  if (!this.port.inventoryAfter() || !this.port.checkpoint()) {
                     return VillageIntroDeliveryCoordinator.Result.HELD;
                  }
               } else if (p != VillageIntroDeliveryCoordinator.Stage.AFTER && p != VillageIntroDeliveryCoordinator.Stage.COMMITTED || !this.port.inventoryAfter()) {
                  return VillageIntroDeliveryCoordinator.Result.HELD;
               }
               return this.terminal(VillageIntroDeliveryCoordinator.Stage.COMMITTED);
            } else {
               // This covers, for example, q=AFTER, or q=EFFECTS_COMMITTED whose effects do not
               // confirm.
               return VillageIntroDeliveryCoordinator.Result.HELD;
            }
         }
      } catch (RuntimeException uncertain) {
         return VillageIntroDeliveryCoordinator.Result.HELD;
      }
   }

   /**
    * Both proofs must be present and carry the same receipt, and the port must report valid; every
    * step that changes state checks this first.
    */
   private boolean matching() {
      VillageIntroDeliveryCoordinator.Proof q = this.port.questProof();
      VillageIntroDeliveryCoordinator.Proof p = this.port.playerProof();
      return this.port.valid() && q != null && p != null && q.receipt().equals(p.receipt());
   }

   private VillageIntroDeliveryCoordinator.Result finishEffects() {
      if (!this.matching() || !this.port.inventoryAfter() || !this.port.effectsBefore() || !this.port.applyEffects()) {
         return VillageIntroDeliveryCoordinator.Result.HELD;
      } else {
         // The quest stage is written right after applyEffects succeeds, before confirmation, so a
         // retry reaches the effects-applied branch of recover and does not apply the effects
         // again.
         this.port.questStage(VillageIntroDeliveryCoordinator.Stage.EFFECTS_COMMITTED);
         return !this.port.effectsAfter() || !this.port.checkpoint() ? VillageIntroDeliveryCoordinator.Result.HELD : this.terminal(VillageIntroDeliveryCoordinator.Stage.COMMITTED);
      }
   }

   /**
    * Both stages are written before the checkpoint. The result is reported only once the
    * checkpoint succeeds. Any stage other than COMMITTED maps to CANCELLED.
    */
   private VillageIntroDeliveryCoordinator.Result terminal(VillageIntroDeliveryCoordinator.Stage stage) {
      this.port.questStage(stage);
      this.port.playerStage(stage);
      if (!this.port.checkpoint()) {
         return VillageIntroDeliveryCoordinator.Result.HELD;
      } else {
         return stage == VillageIntroDeliveryCoordinator.Stage.COMMITTED ? VillageIntroDeliveryCoordinator.Result.COMMITTED : VillageIntroDeliveryCoordinator.Result.CANCELLED;
      }
   }

   /**
    * REJECTED means the delivery was never started; HELD means the state is kept for a later call,
    * which may still commit or cancel it.
    */
   static enum Result {
      REJECTED,
      HELD,
      COMMITTED,
      CANCELLED;

      private Result() {
      }
   }

   static enum Stage {
      BEFORE,
      AFTER,
      EFFECTS_COMMITTED,
      COMMITTED,
      CANCELLED;

      private Stage() {
      }
   }

   /**
    * The coordinator reaches stored proofs, inventory and effects only through this interface. The
    * before and after checks return whether the observed state matches the expected image.
    * checkpoint returns whether the current stages were persisted.
    */
   static interface Port {
      boolean valid();

      boolean validateNew();

      default boolean canBeginNext() {
         return false;
      }

      VillageIntroDeliveryCoordinator.Proof questProof();

      VillageIntroDeliveryCoordinator.Proof playerProof();

      void prepare(UUID receipt);

      boolean inventoryBefore();

      boolean inventoryAfter();

      boolean effectsBefore();

      boolean effectsAfter();

      boolean applyInventory();

      boolean applyEffects();

      void questStage(VillageIntroDeliveryCoordinator.Stage stage);

      void playerStage(VillageIntroDeliveryCoordinator.Stage stage);

      boolean checkpoint();
   }

   /**
    * Both fields are required non-null. withStage gives a new proof with the same receipt and
    * another stage.
    */
   static record Proof(UUID receipt, VillageIntroDeliveryCoordinator.Stage stage) {
      Proof {
         Objects.requireNonNull(receipt);
         Objects.requireNonNull(stage);
      }

      VillageIntroDeliveryCoordinator.Proof withStage(VillageIntroDeliveryCoordinator.Stage stage) {
         return new VillageIntroDeliveryCoordinator.Proof(this.receipt, stage);
      }
   }
}
