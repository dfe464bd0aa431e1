package bof.user;

/**
 * A business system, handed in by the framework's user module.
 */
public interface IHierarchy {
}
