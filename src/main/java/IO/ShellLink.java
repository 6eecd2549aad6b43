package IO;

public class ShellLink {
}
