/*
 * Defines the library's exception types under one abstract base, each taking a message and an
 * optional StarIO10ErrorCode that defaults to None. ErrorThrower builds them reflectively through
 * the (String, StarIO10ErrorCode) constructor and picks the type by its index in its types list,
 * so each subclass must keep that two-parameter constructor.
 */
package com.starmicronics.stario10

/**
 * Base of every error the library reports; errorCode details the message where the printer gives
 * more.
 */
abstract class StarIO10Exception(message: String, val errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : Exception(message)

class StarIO10InvalidOperationException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10CommunicationException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10ArgumentException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10UnsupportedModelException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10NotFoundException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10InUseException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10TimeoutException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
class StarIO10InvalidResponseException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
/**
 * Also what ErrorThrower throws when the type id falls outside its list.
 */
class StarIO10UnknownException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)
