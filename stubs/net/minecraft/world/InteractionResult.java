// Stand-in for the game's interaction outcome (net.minecraft.world.InteractionResult): success, fail or pass.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass {
    Success SUCCESS = new Success();
    /**
     * Here CONSUME differs from SUCCESS only by identity, while the game's CONSUME carries no arm
     * swing.
     */
    Success CONSUME = new Success();
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    /** True for a success: the action happened and the click is used up. */
    default boolean consumesAction() {
        return this instanceof Success;
    }

    /** The action happened. */
    final class Success implements InteractionResult {
    }

    /** The action was refused. */
    final class Fail implements InteractionResult {
    }

    /** Nothing happened; the next handler may act. */
    final class Pass implements InteractionResult {
    }
}
