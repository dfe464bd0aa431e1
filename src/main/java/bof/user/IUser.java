package bof.user;

/**
 * A system user, handed in by the framework's user module.
 */
public interface IUser {
  /** The user's name. */
  public String getName();
}
