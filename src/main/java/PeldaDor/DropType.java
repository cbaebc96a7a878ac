package PeldaDor;

/**
 * What a DROP DATABASE / DROP USER statement drops.
 */
public enum DropType
{
  DATABASE, USER
}
